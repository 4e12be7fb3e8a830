/*
 * Checks the new-chat screen for user 100: a recent chat with Alice and two app contacts are
 * listed, a search narrows both lists, and tapping a contact requests a chat. Contacts are written
 * straight into the database before AppUsers.signIn sets up the server and service. The recent
 * chat comes from one stored message. A receiver on LocalBroadcaster captures the startims extra
 * that the tap sends. The local waitFor helper polls a ListView's adapter count while it idles the
 * main looper.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.prefs.UserPrefs;
import broadcast.LocalBroadcaster;
import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseApplication;

import messaging.MessageDatabase;
import messaging.MessageEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.SwitchServer;
import testsupport.AppUsers;

/** The new-chat screen lists recent chats and app contacts, filters them, and a tap starts the chat. */
@RunWith(RobolectricTestRunner.class)
public class NewChatActivityTest {
    private SwitchServer server;
    private ServiceController<DialerService> service;

    @After
    public void tearDown() {
        service.destroy();
        server.close();
    }

    @Test
    public void listsSearchesAndOpensChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(app);
        MessageDatabase db = MessageDatabase.getInstance(app);
        for (String[] c : new String[][]{{"Alice", "8801711000001"}, {"Bob", "8801711000002"}}) {
            // Each contact's number is used as both number and processed_number, and its name as
            // the lookup key.
            db.writeDb.execSQL("INSERT INTO contacts(number, name, lookup_key, contact_id, processed_number) VALUES (?,?,?,?,?)",
                    new Object[]{c[1], c[0], c[0], "1", c[1]});
        }
        server = new SwitchServer(0);
        // The returned service controller is destroyed in tearDown, together with the server.
        service = AppUsers.signIn(server, "8801711000001", "8801711000002");
        MessageEntry m = new MessageEntry();
        m.number = "8801711000001";
        m.content = "hello alice";
        m.callerId = "c1";
        // This single stored message from Alice makes her the only recent chat, with "hello alice"
        // as its last message.
        m.time = 1000;
        db.createMessageLog(m);

        final String[] started = new String[1];
        // The receiver keeps only the startims extra. This lets the test see which number the tap
        // asked to open.
        LocalBroadcaster.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("startims")) started[0] = intent.getStringExtra("startims");
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        NewChatActivity activity = Robolectric.buildActivity(NewChatActivity.class).setup().get();
        ListView recent = activity.findViewById(R.id.recent_chat_list);
        ListView contacts = activity.findViewById(R.id.mobitan_contact_list);
        waitFor(recent, 1);
        waitFor(contacts, 2);
        // The recent list is laid out so the adapter's row view is built at a real width.
        recent.layout(0, 0, 480, 2000);
        assertEquals("hello alice", ((TextView) recent.getAdapter().getView(0, null, recent).findViewById(R.id.tvLastMessage)).getText().toString());

        // The query "bob" leaves only Bob among the contacts and hides the recent chat with Alice.
        activity.searchView.setQuery("bob", false);
        waitFor(contacts, 1);
        waitFor(recent, 0);
        android.view.View row = contacts.getAdapter().getView(0, null, contacts);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.findViewById(R.id.main_content).performClick();
        // Idling the main looper delivers the local broadcast to the receiver before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("8801711000002", started[0]);
    }

    private static void waitFor(ListView list, int count) throws InterruptedException {
        // This polls up to 200 times at 20 ms, about four seconds, while it idles the main looper.
        // The loop also tolerates a not-yet-set adapter.
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() != count); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final assert reports the actual count if the wait ran out.
        assertEquals(count, list.getAdapter().getCount());
    }
}
