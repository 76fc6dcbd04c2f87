/*
 * A checkbox preference that behaves like the library one, except that its title may wrap onto
 * several lines instead of being held to one.
 */
package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends android.support.v7.preference.CheckBoxPreference {
	public CustomCheckboxPreference(final Context context) {
		super(context);
	}

	public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(final PreferenceViewHolder viewHolder) {
		super.onBindViewHolder(viewHolder);

		// expand text title to use up the available empty space
		final TextView titleViewText = (TextView) viewHolder.findViewById(android.R.id.title);
		// The lookup can return null when the bound layout has no view with the platform title id.
		// In that case the title keeps whatever the superclass set up.
		if (titleViewText != null) {
			titleViewText.setSingleLine(false);
		}
	}
}
