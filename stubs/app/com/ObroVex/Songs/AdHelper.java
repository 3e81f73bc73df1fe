/*
 * Ad calls that only empty and hide the layout.
 */
package com.ObroVex.Songs;

import android.app.Activity;
import android.widget.LinearLayout;

/*
	Stand-in for the ad service, which is not part of this app: the screens' ad area stays empty.
 */
public final class AdHelper {

	private AdHelper() {
	}

	/**
	 * Would load a content ad into the layout; the stand-in leaves it empty and hidden.
	 */
	public static void showContentAd(final Activity activity, final LinearLayout layout) {
		if (layout != null) {
			layout.removeAllViews();
			layout.setVisibility(LinearLayout.GONE);
		}
	}

	/**
	 * Would refresh the ads after a screen comes back; the stand-in has none.
	 */
	public static void onRestart() {
	}
}
