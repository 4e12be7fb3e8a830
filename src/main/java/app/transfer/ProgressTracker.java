package app.transfer;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

import timber.log.Timber;

public final class ProgressTracker {

    public static HashMap<String, String> messages = new HashMap<>();
    public static HashMap<String, TextView> views = new HashMap<>();
    public static HashMap<String, ProgressBar> progressBars = new HashMap<>();

    public static void updateProgress(String callerId, String progress) {
        messages.put(callerId, progress);
        TextView view = views.get(callerId);
        if (view != null) {
            view.setText(progress);
        }
        ProgressBar progressBar = progressBars.get(callerId);
        if (progressBar != null) {
            int p = Integer.parseInt(progress.replaceAll("%", "").trim());
            progressBar.setProgress(p);
        }

    }

    public static void bindView(TextView view, String callerId) {
        views.remove(callerId);
        views.put(callerId, view);

        if (messages.containsKey(callerId)) {
            view.setText(messages.get(callerId));
            Timber.e("callerID" + callerId + " perc: " + messages.get(callerId) + "  " + view.hashCode());
        } else {
            view.setText("0%");
        }
    }
}
