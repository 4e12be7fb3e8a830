/*
 * A list dialog of mute durations. Picking one stores a single deadline, in epoch milliseconds,
 * under both given preference keys and closes the dialog.
 */
package dialogs;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.babilonm.app.R;

import app.prefs.Prefs;

/**
 * Asks how long a contact stays muted and stores the deadline (epoch milliseconds) under the ring
 * and the notification key.
 */
public final class MuteDurationDialog extends AlertDialog {
    /**
     * Hours for each row of R.array.mute_durations, matched by position.
     */
    private static final long[] HOURS = {8, 24 * 7, 24 * 365};

    public MuteDurationDialog(Context context, String ringKey, String notificationKey) {
        super(context);
        setTitle(R.string.mute_for);
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, context.getResources().getStringArray(R.array.mute_durations)));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Example: picking the first row at time T stores T + 8 × 3600000 = T + 28800000.
            long until = System.currentTimeMillis() + HOURS[position] * 3600000L;
            Prefs.putLong(ringKey, until);
            Prefs.putLong(notificationKey, until);
            dismiss();
        });
        setView(list);
    }
}
