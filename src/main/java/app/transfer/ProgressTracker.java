/*
 * Keeps the latest progress text for each caller id in static maps and pushes it to the TextView
 * and ProgressBar registered for that id. updateProgress stores the text and updates whichever
 * widgets are present. bindView registers a TextView and shows the last known text, or "0%" if
 * there is none. It also adds one attach-state listener per view, which removes the view from
 * views while detached and puts it back on reattach.
 */
package app.transfer;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import timber.log.Timber;

public final class ProgressTracker {

    public static HashMap<String, String> messages = new HashMap<>();
    public static HashMap<String, TextView> views = new HashMap<>();
    public static HashMap<String, ProgressBar> progressBars = new HashMap<>();
    /**
     * Weak keys let a TextView be garbage-collected once nothing else refers to it; the value is
     * the id it was last bound to.
     */
    private static final Map<TextView, String> boundIds = new WeakHashMap<>();

    public static void updateProgress(String callerId, String progress) {
        messages.put(callerId, progress);
        TextView view = views.get(callerId);
        if (view != null) {
            view.setText(progress);
        }
        ProgressBar progressBar = progressBars.get(callerId);
        if (progressBar != null) {
            // Expects text such as "42%": removing '%' and trimming gives 42. Any other text
            // throws NumberFormatException to the caller.
            int p = Integer.parseInt(progress.replaceAll("%", "").trim());
            progressBar.setProgress(p);
        }

    }

    public static void bindView(TextView view, String callerId) {
        views.remove(callerId);
        views.put(callerId, view);
        // put returns null only the first time a view is seen, so each view gets the listener
        // once; rebinding only updates its id.
        if (boundIds.put(view, callerId) == null) {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    String id = boundIds.get(view);
                    // Restores the view only if no other view has taken the id while it was
                    // detached.
                    if (id != null && !views.containsKey(id)) {
                        views.put(id, view);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    String id = boundIds.get(view);
                    // The identity check stops a detach from removing a different view that was
                    // bound to the same id later.
                    if (id != null && views.get(id) == view) {
                        views.remove(id);
                    }
                }
            });
        }

        if (messages.containsKey(callerId)) {
            view.setText(messages.get(callerId));
            Timber.e("callerID" + callerId + " perc: " + messages.get(callerId) + "  " + view.hashCode());
        } else {
            view.setText("0%");
        }
    }
}
