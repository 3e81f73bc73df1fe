package com.ObroVex.Songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that can size itself to its drawable's width/height ratio. The size it may use can be
 * capped by an ancestor view's size, scaled by widthRatio and heightRatio.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int constrainViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust flags: bit 1 adjusts to the width, bit 2 to the height.
		adjustWidth = (values.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (values.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// -1 means no constraining view, and onMeasure skips the ancestor search.
		constrainViewId = values.getResourceId(R.styleable.AspectRatioImageView_ratioView, View.NO_ID);
		// Both ratios default to 1.0. When both stay 1.0, the constraining view is ignored.
		widthRatio = values.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = values.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// All attributes must be read before recycle; the TypedArray must not be used after it.
		values.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int paddingW = getPaddingLeft() + getPaddingRight();
		int paddingH = getPaddingTop() + getPaddingBottom();
		
		// This is the content size left after padding. The ancestor cap and the drawable scaling
		// below only ever lower it.
		double minW = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
		double minH = MeasureSpec.getSize(heightMeasureSpec) - paddingH;
		
		if (constrainViewId != View.NO_ID)
		{
			// The available size of this view may be limited by an ancestor view: its size, scaled by
			// widthRatio and heightRatio and reduced by this view's padding, is used as an upper bound.
			// This is only done when at least one of the two ratios is != 1.0f.
			if (widthRatio != 1.0f || heightRatio != 1.0f)
			{
				View constrainingView = null;
				// Find the constraining view among the ancestors of this view.
				ViewParent parent = getParent();
				// The walk ends when the parent chain leaves the View hierarchy. If no ancestor
				// has the id, there is no cap.
				while (parent instanceof View)
				{
					View ancestor = (View) parent;
					if (ancestor.getId() == constrainViewId)
					{
						constrainingView = ancestor;
						break;
					}
					parent = ancestor.getParent();
				}
				// Now limit the available size with the scaled size of the constraining view.
				if (constrainingView != null)
				{
					ViewGroup.LayoutParams constrainingLayout = constrainingView.getLayoutParams();
					if (constrainingLayout != null)
					{
						double w, h;
						// A positive layout size is a fixed size. MATCH_PARENT and WRAP_CONTENT
						// are negative, so they fall back to the measured size, which may come
						// from an earlier pass. Example: width 400, ratio 0.5, padding 20 gives a
						// cap of 180.
						w = constrainingLayout.width > 0 ? constrainingLayout.width : constrainingView.getMeasuredWidth();
						w = w * widthRatio - paddingW;
						h = constrainingLayout.height > 0 ? constrainingLayout.height : constrainingView.getMeasuredHeight();
						h = h * heightRatio - paddingH;
						// The calculated size is the smallest between the two dimensions on the constraining view
						// and the values passed by the parent to this child.
						if (w > 0 && minW > w) minW = w;
						if (h > 0 && minH > h) minH = h;
					}
				}
			}
		}
			
		Drawable drawable = getDrawable();

		// if there's no drawable, do nothing, else do your resizing here based on the view's bounds
		// and the drawable's intrinsic width and height
		if (drawable != null)
		{
			if (adjustWidth && adjustHeight)
			{
				// The whole size of this view is adjusted to keep the image's width/height ratio, so that the
				// image does not appear skewed (unless it has the wrong aspect ratio for itself).
				double dw = drawable.getIntrinsicWidth();
				double dh = drawable.getIntrinsicHeight();
				if (dw <= 0 || dh <= 0)
				{
					// Invalid drawable's dimensions. Keep the widget's size.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					// The smaller scale makes the image fit both limits. Example: minW 300, minH
					// 400, drawable 200x100 gives scales 1.5 and 4; 1.5 wins, so the image is
					// 300x150 plus padding.
					double ratio = Math.min(Math.abs(minW / dw), Math.abs(minH / dh));
					dw *= ratio;
					dh *= ratio;
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					int w = (int) (dw + 0.5) + paddingW;
					int h = (int) (dh + 0.5) + paddingH;
					// EXACTLY makes the ImageView take these sizes as they are.
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				}
			}
			else if (adjustWidth)
			{
				// The width assigned to this view is kept, and the height of this view is computed from it,
				// so that the drawable's width/height ratio is kept and the image does not appear skewed.
				double dw = drawable.getIntrinsicWidth();
				if (dw <= 0)
				{
					// Invalid drawable's width. Keep the widget's size.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					// Example: minW 300 with a 200x100 drawable gives h = 150 + paddingH. The
					// width spec from the parent is passed through unchanged.
					int h = (int) (0.5 + minW * drawable.getIntrinsicHeight() / dw) + paddingH;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				}
			}
			else if (adjustHeight)
			{
				// The height assigned to this view is kept, and the width of this view is computed from it,
				// so that the drawable's width/height ratio is kept and the image does not appear skewed.
				double dh = drawable.getIntrinsicHeight();
				if (dh <= 0)
				{
					// Invalid drawable's height. Keep the widget's size.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					int w = (int) (0.5 + minH * drawable.getIntrinsicWidth() / dh) + paddingW;
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
			}
			else
			{
				// No adjust flag is set: nothing is done.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
