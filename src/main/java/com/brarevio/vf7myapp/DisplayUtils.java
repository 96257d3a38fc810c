package com.brarevio.vf7myapp;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts read from the configuration of a context.
 */
public class DisplayUtils {
    /**
     * True on screens of the large size class or above.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size class, so LARGE and XLARGE pass and UNDEFINED (0) fails.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The width of the screen in dp.
     */
    public static int getScreenWidth(Context context) {
        // This follows the current configuration, so it changes with orientation.
        return context.getResources().getConfiguration().screenWidthDp;
    }
}
