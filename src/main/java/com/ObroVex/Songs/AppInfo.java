/*
 * Static helpers that read the app's label from the package manager and the accent colour from the
 * current theme; the private constructor keeps the class from being instantiated.
 */
package com.ObroVex.Songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * The app's name and colours.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/**
	 * The app's name, as shared in a "listening to" message when there is no track to name. The
	 * accent colour is the one the screen shows the app in.
	 */
	public static String getAppName(final Context context, final int accentColor) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * The theme's accent colour, or Color.WHITE when the theme has none.
	 */
	public static int getAccentColor(final Context context) {
		// The TypedArray is recycled before returning, so the colour is read out of it first.
		TypedArray values = context.obtainStyledAttributes(new int[] {R.attr.colorAccent});
		int color = values.getColor(0, Color.WHITE);
		values.recycle();
		return color;
	}
}
