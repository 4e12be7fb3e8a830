/*
 * Covers two contact screens: the SMS invite activity, fed by a fake contacts provider, and the
 * directory search activity. Both tests register a receiver through the listen helper, drive the
 * UI, then assert on the first collected intent. The invite test sets the username to a full
 * international number, and the invite's national recipient number is rewritten with that number's
 * country code.
 */
package com.elvalio.itelmobiledialer.invite;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.dialer.DirectorySearchContactSelectionFragment;
import com.elvalio.itelmobiledialer.home.DirectorySearchActivity;
import com.elvalio.itelmobiledialer.util.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.prefs.UserPrefs;
import broadcast.LocalBroadcaster;

/** An SMS invite goes to the picked device contact; the directory search sends its query. */
@RunWith(RobolectricTestRunner.class)
public class InviteSmsActivityTest {

    /** The device's phone numbers: one contact, "Carol", with a national number. */
    public static final class Phones extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers only URIs whose path contains phones, returning one row in the columns the
         * picker reads. Any other contacts query gets null.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            if (!u.getPath().contains("phones")) return null;
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "lookup", "display_name", "data1"});
            // The number is in national form with a space, and the invite test expects it sent as
            // 8801711000009.
            c.addRow(new Object[]{3, "k3", "Carol", "01711 000009"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void invitesThePickedContactBySms() {
        Context context = RuntimeEnvironment.getApplication();
        UserPrefs.setUsername("8801711000001");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(context);
        // Registering under ContactsContract.AUTHORITY routes the activity's contacts queries to
        // Phones.
        Robolectric.setupContentProvider(Phones.class, ContactsContract.AUTHORITY);
        List<Intent> sent = listen("com.elvalio.itelmobiledialer.dialerguiintent");

        InviteSmsActivity activity = Robolectric.buildActivity(InviteSmsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A RecyclerView creates no view holders until it is measured and laid out, so
        // findViewHolderForAdapterPosition would return null without these two calls.
        activity.contactList.measure(0, 0);
        activity.contactList.layout(0, 0, 480, 800);
        activity.contactList.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The menu action opens a confirmation dialog, and its OK button is what sends the invite
        // broadcast.
        shadowOf(activity).clickMenuItem(R.id.action_invite_by_sms);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the leading 0 is replaced by the country code taken from the user's own number
        assertArrayEquals(new String[]{"8801711000009"}, sent.get(0).getStringArrayExtra("to1"));
        // After sending, the activity finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void directorySearchSendsQueriesOfThreeCharactersOrMore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(context);
        List<Intent> sent = listen("GET_CONTACT_SEARCH_LIST_ACTION");
        // The initial search_text has two characters. The test waits for exactly one toast before
        // typing a three-character query, then expects that query to be broadcast.
        Robolectric.buildActivity(DirectorySearchActivity.class,
                new Intent(context, DirectorySearchActivity.class).putExtra("search_text", "al")).setup();
        // The fragment is read from its static instance field, which the setup call has filled.
        DirectorySearchContactSelectionFragment fragment = DirectorySearchContactSelectionFragment.instance;

        waitFor(() -> ShadowToast.shownToastCount() == 1);
        fragment.searchView.setQuery("ali", false);
        // The query broadcast may arrive after setQuery returns, so the test polls until the list
        // is non-empty.
        waitFor(() -> !sent.isEmpty());
        assertEquals("ali", sent.get(0).getStringExtra("CONTACT_SEARCH_QUERY_NAME"));
    }

    /**
     * Returns a live list that grows as broadcasts of the given action are delivered. Callers read
     * it only after their UI steps. The receiver is never unregistered.
     */
    private static List<Intent> listen(String action) {
        List<Intent> got = new ArrayList<>();
        LocalBroadcaster.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        return got;
    }

}
