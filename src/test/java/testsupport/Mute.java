/*
 * Mutes a contact through the UI. fromContactDetails builds ContactDetailsActivity for the number,
 * clicks its mute switch and answers the dialog that opens with chooseFirstDuration, which finds
 * the dialog's list by walking its views.
 */
package testsupport;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvalio.itelmobiledialer.home.ContactDetailsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Mutes a contact as the user does: the mute switch of his contact details, then a duration. */
public final class Mute {
    public static void fromContactDetails(String number) {
        ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContactDetailsActivity.class).putExtra("KEY_NUMBER", number)).setup().get();
        details.muteSwitch.performClick();
        chooseFirstDuration((AlertDialog) ShadowDialog.getLatestDialog());
    }

    /** The first entry (8 hours) of the open mute dialog. */
    public static void chooseFirstDuration(AlertDialog dialog) {
        // Position 0 and id 0 run the list's item listener for the first entry, and no row view is
        // passed.
        findList(dialog.getWindow().getDecorView()).performItemClick(null, 0, 0);
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }
}
