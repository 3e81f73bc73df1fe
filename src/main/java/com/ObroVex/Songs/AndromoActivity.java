/*
 * Runs the setup every screen shares, in a fixed order: onCreate first calls the subclass's
 * setContentView hook, then installs the toolbar and decides whether to show the up arrow, and the
 * framework's onPostCreate then passes the theme's primary colour to onToolbarSwatchReady. Up
 * navigation and ParentHelper both read getParentClassNamesArray, look only at its first entry,
 * and need that entry to name an activity declared in this app's package. The three-argument
 * onCreateOptionsMenu is a helper that subclasses call from their own menu code to tint the menu
 * icons.
 */
package com.ObroVex.Songs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the screen's content through the setContentView() hook, makes the
 * toolbar its action bar, navigates up to the screen's parent, and tells the screen the toolbar's
 * colours once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent can be reached: its first parent class is an activity of
	 * this app.
	 */
	public static class ParentHelper {
		/**
		 * Returns false for a context that is not an AndromoActivity and for a null or empty
		 * parent list. Otherwise only parents[0] is checked, by asking the package manager for its
		 * activity info; the NameNotFoundException thrown when no such activity is declared
		 * becomes false.
		 */
		public boolean isReachable(final Context context, final String flavour) {
			if (!(context instanceof AndromoActivity)) {
				return false;
			}
			String[] parents = ((AndromoActivity) context).getParentClassNamesArray();
			if (parents == null || parents.length == 0) {
				return false;
			}
			try {
				context.getPackageManager().getActivityInfo(new ComponentName(context, parents[0]), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	/**
	 * Sets the screen's layout; called by onCreate.
	 */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * True when the status bar takes the toolbar's colour; otherwise it keeps the theme's.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	/**
	 * Read twice: in onCreate to decide on the up arrow, and again when up is pressed, so the
	 * parent is started only if it is still reachable at that moment.
	 */
	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called once the screen's views exist, with the toolbar's background colour and the palette
	 * colour of its icons; Color.WHITE means none.
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int palette);

	/**
	 * Called when ads that were not ready when the screen was created become available, so that
	 * the screen can show them. The ad service is not part of this app (see AdHelper).
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
		}
		// Read even when the toolbar is disabled, because the theme may still supply an action
		// bar; with neither, it is null and the up arrow is not set.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int background = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
		if (getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(background);
		}
		// Runs after onCreate, so the subclass can look up its views here; the palette from this
		// call is always Color.WHITE.
		onToolbarSwatchReady(background, Color.WHITE);
	}

	public void setToolbarTitle(final int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/**
	 * Finishes a screen's options menu: unless keepIconColors, the icons take the toolbar theme's
	 * colour.
	 */
	public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean keepIconColors) {
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (!keepIconColors && themeId != 0) {
			int color = ThemeUtils.getActiveColor(ThemeUtils.resolveTheme(this, themeId));
			for (int i = 0; i < menu.size(); ++i) {
				Drawable icon = menu.getItem(i).getIcon();
				if (icon != null) {
					// mutate() gives this icon its own drawable state, so the filter does not tint
					// other drawables loaded from the same resource.
					icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
