/*
 * Converts dp to pixels using the display density and reports the display's width and height in
 * pixels.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;

/** Sizes in pixels for the chat screens. */
public final class DimensionUtil {
    public static int dpToPx(float dp, Context context) {
        // Rounds to the nearest pixel, e.g. 10 dp at density 2.75 is 27.5, which gives 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
