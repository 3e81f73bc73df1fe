/*
 * An ImageView that tints its drawable with a colour chosen from a ColorStateList taken from its
 * tint attribute. The colour is applied as an SRC_IN colour filter at construction and applied
 * again on drawable state changes when the list varies by state.
 */
package com.ObroVex.Songs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
  
  private ColorStateList tintList;
  private PorterDuff.Mode tintMode; 
  
  public TintableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Has to be set before initTint, because applyTint reads tintMode when the tint is first
    // applied.
    tintMode = PorterDuff.Mode.SRC_IN;
    initTint(context, attrs, 0);
  }

  public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    tintMode = PorterDuff.Mode.SRC_IN;
    initTint(context, attrs, defStyle);
  }
  
  private void applyTint() {
    if (tintList != null)
      setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
  }
  private void initTint(Context context, AttributeSet attrs, int defStyle) {
    if (context != null) { 
      try {
        final TintTypedArray values =
          TintTypedArray.obtainStyledAttributes(context, attrs,
          R.styleable.TintableImageView, defStyle, 0);
        // A resource reference goes through AppCompatResources, which resolves colour state list
        // resources on older platforms too. Otherwise an inline colour is read, and tintList stays
        // null when the attribute is absent.
        final int tintResId = values.getResourceId(R.styleable.TintableImageView_tint, 0);
        tintList = tintResId != 0 ?
          AppCompatResources.getColorStateList(context, tintResId) :
          values.getColorStateList(R.styleable.TintableImageView_tint);
        values.recycle();
        
        applyTint();
      }
      catch (Resources.NotFoundException e) {
        /* no tint found */
      }
    }
  }
  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    
    // A list that is not stateful has only one colour, which was already applied during
    // construction, so it is not applied again here.
    if ((tintList != null) && tintList.isStateful()) {
      applyTint();
    }
  }
}
