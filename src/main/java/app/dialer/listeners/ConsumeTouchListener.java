/*
 * Returning true from onTouch reports each event as handled, so the view's default touch handling
 * never runs.
 */
package app.dialer.listeners;

import android.view.MotionEvent;
import android.view.View;

/**
 * Consumes every touch event.
 */
public final class ConsumeTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
