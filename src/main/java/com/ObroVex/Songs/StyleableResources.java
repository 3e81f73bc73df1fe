package com.ObroVex.Songs;

/**
 * The attribute ids that the custom views read by index, from the declare-styleable entries in
 * res/values/attrs.xml.
 */
public final class StyleableResources {

  public static final class Styleable {
    public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    public static final int[] TintableImageView = R.styleable.TintableImageView;
  }
}
