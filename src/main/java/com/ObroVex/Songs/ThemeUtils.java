/*
 * Reads colours and resource ids out of Android themes and derives opaque and half-transparent
 * icon colours from a theme colour; every method is static and keeps no state.
 */
package com.ObroVex.Songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours from themes: a theme's attribute, and the active and inactive colours of icons drawn on
 * a toolbar theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	public static int getAttrColor(final Context context, final int attr) {
		// The attribute is resolved against the context's current theme, giving black when it
		// holds no colour; recycle returns the pooled TypedArray.
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, Color.BLACK);
		values.recycle();
		return color;
	}

	/**
	 * The resource an attribute of the context's theme refers to, or 0 when the theme has none.
	 */
	public static int getAttrResourceId(final Context context, final int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The colour that a theme style draws text and icons in: its textColorPrimary.
	 */
	public static int resolveTheme(final Context context, final int themeId) {
		// Reads textColorPrimary from the given style rather than from the context's theme,
		// falling back to white.
		TypedArray values = context.obtainStyledAttributes(themeId, new int[] {android.R.attr.textColorPrimary});
		int color = values.getColor(0, Color.WHITE);
		values.recycle();
		return color;
	}

	/**
	 * Active icons use the theme's colour, fully opaque.
	 */
	public static int getActiveColor(final int themeColor) {
		// OR-ing sets the alpha byte and keeps the RGB, so 0x40336699 becomes 0xFF336699.
		return themeColor | 0xFF000000;
	}

	/**
	 * Inactive icons use the active colour at half opacity.
	 */
	public static int getInactiveColor(final int themeColor, final int activeColor) {
		// Keeps activeColor's RGB and sets alpha to 0x80, 128 of 255: 0xFF336699 becomes
		// 0x80336699.
		return (activeColor & 0x00FFFFFF) | 0x80000000;
	}
}
