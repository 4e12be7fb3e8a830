/*
 * Swallows every touch on its view by always reporting it handled, so the view's own touch
 * handling never runs.
 */
package app.dialer.listeners;

import android.view.MotionEvent;
import android.view.View;

public final class ConsumeTouchListener2 implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
