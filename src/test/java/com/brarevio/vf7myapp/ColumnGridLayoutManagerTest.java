/*
 * Robolectric tests for ColumnGridLayoutManager, created with a default span count of 2 and set on
 * a RecyclerView in a bare activity. A large screen is expected to give 3 columns for a 1200-pixel
 * list, and a screen that is not large to keep 2. A list not yet laid out gets its count after its
 * first layout and keeps it across later detach and attach.
 */
package com.brarevio.vf7myapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Screens 800dp wide at density 1.5: a full-width list is 1200 pixels wide.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * With laidOut the view gets its 1200 by 600 bounds before attaching, so the width is known at
     * once; otherwise it is known only after the layout pass.
     */
    private static RecyclerView attach(boolean laidOut) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        if (laidOut) {
            view.layout(0, 0, 1200, 600);
        }
        activity.setContentView(view);
        return view;
    }

    private static int spanCount(RecyclerView view) {
        return ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-large-hdpi")
    public void largeScreenPicksTheSpanCountForTheListWidth() {
        assertEquals(3, spanCount(attach(true)));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-normal-hdpi")
    public void screenThatIsNotLargeKeepsTheDefault() {
        assertEquals(2, spanCount(attach(true)));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-large-hdpi")
    public void listNotLaidOutGetsTheSpanCountAfterItsFirstLayout() {
        RecyclerView view = attach(false);
        assertEquals(2, spanCount(view));
        // Idling the main looper runs the pending layout. The width is checked first, so the span
        // count is tied to the full 1200 pixels.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, view.getWidth());
        assertEquals(3, spanCount(view));
        // Detached and attached again, as on a return from the back stack: the count stays.
        Activity activity = (Activity) view.getContext();
        for (int i = 0; i < 2; i++) {
            activity.setContentView(new android.view.View(activity));
            activity.setContentView(view);
            assertEquals(3, spanCount(view));
        }
    }
}
