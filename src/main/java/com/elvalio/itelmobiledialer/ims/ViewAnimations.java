package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** The fades of the chat toolbar buttons. */
public final class ViewAnimations {
    public static void animate(View view, long durationMs, float alpha, float scaleY) {
        view.animate().alpha(alpha).scaleY(scaleY).setDuration(durationMs);
    }
}
