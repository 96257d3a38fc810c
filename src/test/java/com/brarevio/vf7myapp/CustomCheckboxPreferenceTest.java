/*
 * Robolectric test that builds the view of a CustomCheckboxPreference with a long title, and
 * expects the platform title TextView to show all of it without being held to one line.
 */
package com.brarevio.vf7myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void longTitleIsFreeToWrap() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        String longTitle = "Keep downloaded audio in the cache after the playlist that needed it is gone";
        preference.setTitle(longTitle);

        // A null convert view makes getView build a fresh view for the FrameLayout parent.
        View view = preference.getView(null, new FrameLayout(context));

        TextView title = view.findViewById(android.R.id.title);
        assertEquals(longTitle, title.getText().toString());
        assertFalse(title.isSingleLine());
    }
}
