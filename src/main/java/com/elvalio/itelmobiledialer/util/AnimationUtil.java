package com.elvalio.itelmobiledialer.util;

import android.view.View;

/** Opens and closes a list row's detail part. */
public final class AnimationUtil {
    public static void expand(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void collapse(View view) {
        view.setVisibility(View.GONE);
    }
}
