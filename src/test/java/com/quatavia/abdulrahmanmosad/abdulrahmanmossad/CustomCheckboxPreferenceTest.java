/*
 * Checks under Robolectric that binding a CustomCheckboxPreference to a hand-built row sets the
 * title text and raises the title's line limit from 1 to Integer.MAX_VALUE.
 */
package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleIsNoLongerHeldToOneLine() {
        // Wrapping the application in the support library's preference theme overlay lets the
        // themed preference layouts below inflate.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line");
        assertEquals(android.support.v7.preference.R.layout.preference_material, preference.getLayoutResource());
        // Builds the row by hand: first the base layout, then the widget layout inside its
        // widget_frame, so the holder finds both.
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        LayoutInflater.from(context).inflate(preference.getWidgetLayoutResource(),
                (ViewGroup) view.findViewById(android.R.id.widget_frame));
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // This precondition shows that the stock layout starts the title at one line, so the last
        // assertion can only pass because of the bind.
        assertEquals(1, title.getMaxLines());

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals("A title long enough to need a second line", title.getText().toString());
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
