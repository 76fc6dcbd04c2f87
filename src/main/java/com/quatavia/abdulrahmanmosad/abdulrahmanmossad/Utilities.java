package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

public final class Utilities {
	private Utilities() {
	}

	/**
	 * The user's setting "adaptive_columns" in the default shared preferences, true when unset.
	 */
	static boolean useAdaptiveColumns(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("adaptive_columns", true);
	}

	/**
	 * The width of the display in pixels.
	 */
	static int getScreenWidth(final Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
