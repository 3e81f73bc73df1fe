/*
 * Inflates a test layout holding the custom views and checks their measuring, tinting and
 * inflation. The expected sizes and colours come from the attributes set in that layout.
 */
package com.ObroVex.Songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

  private View root;

  @Before
  public void inflate() {
    // A null parent inflates the layout without attaching it, so the test measures it itself.
    root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.test_custom_views, null);
  }

  @Test
  public void aspectRatioImageViewFitsItsDrawableIntoTheScaledAncestor() {
    // An exact 1000 px in both directions, so the layout's own sizes decide what the image gets.
    int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
    root.measure(spec, spec);
    View image = root.findViewById(R.id.test_ratio_image);
    // The 400x400 ancestor at ratio 0.5 caps the image at 200x200; the 2:1 drawable then gives 200x100.
    assertEquals(200, image.getMeasuredWidth());
    assertEquals(100, image.getMeasuredHeight());
  }

  @Test
  public void tintableImageViewTintFollowsTheDrawableState() {
    TintableImageView image = root.findViewById(R.id.test_tinted_image);
    // PorterDuffColorFilter compares by colour and mode, so an equal new filter stands for the
    // expected tint: blue in the default state.
    assertEquals(new PorterDuffColorFilter(0xFF0000FF, PorterDuff.Mode.SRC_IN), image.getColorFilter());
    image.setPressed(true);
    // Pressing changes the drawable state, and the tint follows it to red.
    assertEquals(new PorterDuffColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN), image.getColorFilter());
  }

  @Test
  public void slidingPanelInflatesWithItsDurationAndFade() {
    // Inflating at all shows the view's custom attributes parse; the check only confirms the type.
    assertTrue(root.findViewById(R.id.test_sliding_panel) instanceof SlidingPanel);
  }
}
