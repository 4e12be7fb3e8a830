/*
 * Tests the contact card and the phone book's letter index. cardShowsNumbersAndRates registers
 * Contacts as the device's contacts provider and serves rates keyed "country,code,type" from a
 * local HTTP server. It opens the non-user details screen for lookup key k7 and follows its rates
 * menu item to ContactActivity, whose ContactFragment fetches one rate per number.
 * indexJumpsToLetter writes 40 contacts straight into the contacts table, signs in with those
 * numbers as app users, then touches the index on the phone book page of DashboardActivity.
 */
package contact;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.home.ContactDetailsNonUserActivity;
import com.elvalio.itelmobiledialer.home.IndexFragment;
import com.elvalio.itelmobiledialer.home.PhoneBookFragment;
import com.elvalio.itelmobiledialer.phonebook.ContactActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseApplication;
import com.elvalio.itelmobiledialer.xdatabase.DatabaseHandles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import app.prefs.UserPrefs;
import stubs.HttpApiServer;
import stubs.SwitchServer;
import testsupport.AppUsers;

/** The contact card lists the contact's numbers with rates from checkRate.jsp; the A-Z index jumps to a letter. */
@RunWith(RobolectricTestRunner.class)
public class ContactFragmentTest {
    private ServiceController<DialerService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }
    /** The device's contacts provider: contact 7 "Alice" with a Bangladeshi and a Ugandan number. */
    public static final class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers only two kinds of URI. A path containing "phones" gets both numbers, with data1,
         * data2 and data3 as the number, type and label columns of ContactsContract phone rows. A
         * path under /contacts/lookup gets the one row for Alice, and every other query gets null.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            if (u.getPath().contains("phones")) {
                MatrixCursor c = new MatrixCursor(new String[]{"data1", "data2", "data3"});
                c.addRow(new Object[]{"+880 1711-000001", 2, null});
                c.addRow(new Object[]{"00256 700 000001", 1, null});
                return c;
            }
            if (!u.getPath().startsWith("/contacts/lookup")) return null;
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "lookup", "display_name", "starred", "has_phone_number", "photo_uri"});
            c.addRow(new Object[]{7, "k7", "Alice", 0, "1", null});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void cardShowsNumbersAndRates() throws Exception {
        try (HttpApiServer server = new HttpApiServer(0)) {
            server.rates.put("Bangladesh,880,Mobile", "0.045");
            server.rates.put("Uganda,256,Mobile", "1.2");
            DialerService.baseUrl = server.baseUrl();
            login();
            Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
            Context context = RuntimeEnvironment.getApplication();
            ContactDetailsNonUserActivity details = Robolectric.buildActivity(ContactDetailsNonUserActivity.class,
                    new Intent(context, ContactDetailsNonUserActivity.class).putExtra("KEY_LOOKUP_KEY", "k7")
                            .putExtra("KEY_NUMBER", "+8801711000001")).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The rates menu item starts ContactActivity, and its intent is taken from the details
            // screen to build that activity.
            shadowOf(details).clickMenuItem(R.id.action_contact_rates);

            ContactActivity activity = Robolectric.buildActivity(ContactActivity.class,
                    shadowOf(details).getNextStartedActivity()).setup().get();
            ContactFragment fragment = (ContactFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
            // Rates arrive off the main thread. rateCache holds one slot per number, and the wait
            // ends only when both slots are filled.
            waitFor(() -> fragment.rateCache != null && fragment.rateCache.length == 2
                    && fragment.rateCache[0] != null && fragment.rateCache[1] != null);
            assertEquals("Alice", fragment.nameText.getText().toString());
            ContactFragment.NumberAdapter.NumberViewHolder row =
                    (ContactFragment.NumberAdapter.NumberViewHolder) fragment.recyclerView.findViewHolderForAdapterPosition(0);
            assertEquals("+880 1711-000001", row.phoneNumberText.getText().toString());
            // Worked example: Bangladesh mobile at 0.045 is expected as "4.50" with "¢/min", while
            // Uganda at 1.2 below is expected as "1.20" with "$/min".
            assertEquals("4.50 ¢/min", row.rateText.getText() + " " + row.centsPerMinText.getText());
            row = (ContactFragment.NumberAdapter.NumberViewHolder) fragment.recyclerView.findViewHolderForAdapterPosition(1);
            assertEquals("1.20 $/min", row.rateText.getText() + " " + row.centsPerMinText.getText());
            // The Ugandan number "00256 700 000001" must be sent as dialedNumber=256700000001,
            // with its 00 prefix and spaces gone.
            assertTrue(server.requests.toString().contains("dialedNumber=256700000001"));
        }
    }

    @Test
    public void indexJumpsToLetter() throws Exception {
        login();
        List<String> numbers = new ArrayList<>();
        for (String name : new String[]{"Alice", "Bob", "Carol", "Dave"}) {
            for (int i = 0; i < 10; i++) {
                // The char is promoted to int, so a digit is appended, not a letter. Alice has 5
                // letters and 'A' % 10 is 5, giving 88017110550 to 88017110559. Bob gives
                // 8801711036x, Carol 8801711057x and Dave 8801711048x, so all 40 numbers differ.
                String number = "88017110" + name.length() + name.charAt(0) % 10 + i;
                DatabaseHandles.writableDatabase.execSQL("INSERT INTO contacts(number, name, lookup_key, contact_id, processed_number) VALUES"
                        + " ('+" + number + "', '" + name + " " + i + "', 'k" + number + "', '" + number + "', '" + number + "')");
                numbers.add(number);
            }
        }
        try (SwitchServer server = new SwitchServer(0)) {
            // signIn returns only when each of the 40 numbers is a subscriber in the message
            // store. The controller is kept in the field so tearDown can destroy it.
            service = AppUsers.signIn(server, numbers.toArray(new String[0]));
            DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
            activity.mViewPager.setCurrentItem(1);
            PhoneBookFragment fragment = activity.contactsFragment;
            waitFor(() -> fragment.adapter.cursor != null && fragment.adapter.cursor.getCount() == 40);

            IndexFragment index = fragment.indexFragment;
            float y = index.listView.getChildAt(0).getHeight() * 2.5f; // the middle of the third letter, C
            index.listView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
            // 21 is the position the index maps C to, and the list must have scrolled so that this
            // position is the first one visible.
            assertEquals(21, (int) index.indexPositions.get("C"));
            assertEquals(21, ((LinearLayoutManager) fragment.recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
        }
    }

    /**
     * Stores user 100's credentials and runs initUserData before any screen is built.
     */
    private static void login() {
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(RuntimeEnvironment.getApplication());
    }

}
