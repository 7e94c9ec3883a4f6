package org.brasazo.emuroms.plus;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service the pages put in their footers: it shows no ads and keeps nothing.
 */
public final class AdManager {
	private AdManager() {}

	public static void setAdViews(Activity activity, ViewGroup footer) {
	}

	public static void destroyAdViews() {
	}
}
