/*
 * Exercises DialPadActivity's keypad by clicking its cells, then reads what the call button did
 * from local broadcasts on the dialer GUI action. setUp builds an activity and registers a
 * receiver that appends each broadcast to sent, so tests index sent in the order the broadcasts
 * came. dial() clears the field, taps the keys and presses call, so every call starts from an
 * empty number. One test covers a paid call, a forwarding code, a paste from the clipboard and the
 * no-network dialog; the other covers the back key.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.babilonm.app.R;

import app.prefs.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The dial pad's keys, call button (paid call, forwarding code, paste) and back key. */
@RunWith(RobolectricTestRunner.class)
public class DialPadActivityTest {
    /**
     * Filled by the receiver from setUp in arrival order; a test reads entry 0 for its first dial
     * and entry 1 for its second.
     */
    private final List<Intent> sent = new ArrayList<>();
    private DialPadActivity activity;

    @Before
    public void setUp() {
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        activity = Robolectric.buildActivity(DialPadActivity.class).setup().get();
        // Registered after setup, so only broadcasts sent after the activity starts are captured.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
    }

    /** Clears the field (long press on backspace), taps the keys, then the call button. */
    private void dial(String keys) {
        // A long press on the backspace view clears the field, so text from an earlier dial()
        // never prefixes the next number.
        activity.findViewById(R.id.ivBack).performLongClick();
        ViewGroup table = activity.findViewById(R.id.tableLayout);
        for (char key : keys.toCharArray()) {
            // Walks all twelve cells, row i / 3 and column i % 3; for example i = 7 is row 2,
            // column 1.
            for (int i = 0; i < 12; i++) {
                ViewGroup cell = (ViewGroup) ((ViewGroup) table.getChildAt(i / 3)).getChildAt(i % 3);
                // Each cell whose label starts with the key is clicked, so a character with no
                // matching cell is skipped without error.
                if (((TextView) cell.findViewById(R.id.textNumber)).getText().charAt(0) == key) {
                    cell.performClick();
                }
            }
        }
        activity.findViewById(R.id.ivCall).performClick();
        // Local broadcasts reach receivers through the main looper, so idling here delivers them
        // into sent before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callButtonCallsForwardsOrPastes() {
        org.robolectric.android.controller.ActivityController<DialPadActivity> dialPad = Robolectric.buildActivity(DialPadActivity.class).setup();
        // Recreating checks that the fragments restored after a configuration change are the ones
        // the activity holds, with no extra copies.
        dialPad.recreate();  // as on rotation: still one contact list and one keypad, the ones shown
        activity = dialPad.get();
        // Exactly two fragments: the contact list and the keypad, none added twice.
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
        assertSame(activity.contactFragment, activity.getSupportFragmentManager().findFragmentById(R.id.contactHolder));
        assertSame(activity.keyPadFragment, activity.getSupportFragmentManager().findFragmentById(R.id.keyPadHolder));
        dial("01234");
        // A plain number goes out as a paid call.
        assertEquals("01234", sent.get(0).getStringExtra("startpaidcall"));

        dial("*22*5551*1#");
        // For "*22*5551*1#" the extra is the part between the second and third '*', namely "5551".
        assertEquals("5551", sent.get(1).getStringExtra("setcallforwarding"));

        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("n", "4477"));
        // With the field empty, the call button pastes "4477" from the clipboard into the number
        // instead of sending anything.
        dial("");
        assertEquals("4477", activity.keyPadFragment.numberView.getNumber());

        // Without an active network, dialing "99" sends no broadcast, so sent stays at two, and an
        // alert dialog appears instead.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        dial("99");
        assertEquals(2, sent.size());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backHidesTheKeypadThenLeavesDialPad() {
        // A key other than back leaves the activity open.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());
        // The first back only hides the keypad; the second one finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        assertFalse(activity.keyPadVisible);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
