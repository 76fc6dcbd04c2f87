/*
 * Checks that ColumnGridLayoutManager widens its span beyond the requested 2 columns only when the
 * "adaptive_columns" preference is on. It also checks that attaching the RecyclerView again gives
 * the same span.
 */
package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class ColumnGridLayoutManagerTest {

    /** A screen with a 1920-pixel RecyclerView on a 1080-pixel display, asking for 2 columns. */
    private int spanCountOnScreen(boolean adaptive) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // In the adaptive case the preference stays unset, and Utilities reads an unset value as
        // true. Only the off case writes false.
        if (!adaptive) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("adaptive_columns", false).commit();
        }
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1920, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling the main looper runs the pending layout pass, so the span count is read after it
        // has been worked out.
        shadowOf(Looper.getMainLooper()).idle();
        int spanCount = layoutManager.getSpanCount();

        // Attached again, as when the screen comes back: the span is worked out from the same 2.
        ViewGroup content = (ViewGroup) recyclerView.getParent();
        content.removeView(recyclerView);
        content.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(spanCount, layoutManager.getSpanCount());
        return spanCount;
    }

    @Test
    public void spanCountFollowsTheWidthOnlyWithAdaptiveColumns() {
        // With adaptive columns the requested 2 becomes 4 on this screen. Without them it stays 2.
        assertEquals(4, spanCountOnScreen(true));
        assertEquals(2, spanCountOnScreen(false));
    }
}
