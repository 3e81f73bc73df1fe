/*
 * A LinearLayout that, when constructed, reads a duration attribute and loads a fade animation
 * from resources. It also holds an animation listener that sets the view to GONE once any
 * animation it is attached to ends. A nested saved-state type carries a visibility value through a
 * Parcel along with the base view state.
 */
package com.ObroVex.Songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
  
  /**
   * Keeps 300 when the layout does not set the duration attribute, because getInt below falls back
   * to the same value.
   */
  private int duration = 300;
  private boolean animating = false;
  private Animation fadeAnimation = null;

  public SlidingPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    // Reads only the attributes declared under the SlidingPanel styleable, with no default style
    // attribute or style resource.
    final TypedArray values = context.obtainStyledAttributes(attrs, 
      R.styleable.SlidingPanel, 0, 0);
    // The TypedArray must be recycled once read.
    duration = values.getInt(R.styleable.SlidingPanel_duration, 300);
    values.recycle();
    
    // Loaded once per view and kept in a field, so each use shares this one Animation instance.
    fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
  }
  
  Animation.AnimationListener animationListener = new Animation.AnimationListener() {

    @Override
    public final void onAnimationEnd(Animation animation) {
      // GONE also removes the panel from layout, so neighbouring views take up its space when the
      // animation finishes.
      setVisibility(GONE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
      /* do nothing */
    }

    @Override
    public final void onAnimationStart(Animation animation) {
      /* do nothing */
    }
    
  };
  
  /**
   * Parcels must be read back in the order they were written, so the constructor reads the base
   * state through super before it reads visibility, matching writeToParcel.
   */
  static class SavedState extends View.BaseSavedState {
    
    int visibility;
    
    private SavedState(Parcel parcel) {
      super(parcel);
      
      visibility = parcel.readInt();
    }
    
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
      
      parcel.writeInt(visibility);
    }

    /**
     * Android rebuilds a saved state from a Parcel through this CREATOR; newArray returns a typed
     * SavedState array of the requested size.
     */
    public static final Parcelable.Creator<SavedState> CREATOR =
      new Parcelable.Creator() {

      @Override
      public final Object createFromParcel(Parcel parcel) {
        return new SavedState(parcel);
      }

      @Override
      public final Object[] newArray(int size) {
        return new SavedState[size];
      }
      
    };
  }
}
