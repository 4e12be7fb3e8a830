/*
 * A single shared instance for places that must pass a dismiss listener but want no action on
 * dismiss.
 */
package app.dialer.listeners;

import android.content.DialogInterface;

public final class NoOpDismissListener implements DialogInterface.OnDismissListener {
    public static final NoOpDismissListener INSTANCE = new NoOpDismissListener();

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Nothing to do on dismiss
    }
}
