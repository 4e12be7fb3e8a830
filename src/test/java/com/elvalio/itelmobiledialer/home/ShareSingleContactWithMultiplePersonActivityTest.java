/*
 * Signs user 100 in to a local SwitchServer and listens on the local broadcaster for outgoing
 * messages. It then opens the share screen with a contact's name and number as extras, picks the
 * first entry of the selection list, and taps send. The first captured broadcast must carry the
 * picked user's number and a contact: message built from the shared name and number, and the
 * activity must be finishing. tearDown destroys the service before closing the server.
 */
package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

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
import broadcast.LocalBroadcaster;
import stubs.SwitchServer;
import testsupport.AppUsers;

/** A contact card is sent as a chat message to each app user picked in the selection list. */
@RunWith(RobolectricTestRunner.class)
public class ShareSingleContactWithMultiplePersonActivityTest {
    private SwitchServer server;
    private ServiceController<DialerService> service;

    @After
    public void tearDown() {
        service.destroy();
        server.close();
    }

    @Test
    public void sharesTheContactWithThePickedUser() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(context);
        DatabaseHandles.writableDatabase.execSQL("INSERT INTO contacts(number, name, lookup_key, contact_id, processed_number)"
                + " VALUES ('+8801711000002', 'Alice', 'k1', '1', '8801711000002')");
        server = new SwitchServer(0);
        service = AppUsers.signIn(server, "8801711000002");
        // Outgoing messages are collected in arrival order, so sent.get(0) is the first one sent.
        List<String[]> sent = new ArrayList<>();
        LocalBroadcaster.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only broadcasts with the outgoingmessage extra are kept, which drops other
                // intents on the same action.
                if (intent.hasExtra("outgoingmessage")) sent.add(intent.getStringArrayExtra("outgoingmessage"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        // These extras describe the contact card that is shared, not the person it is sent to.
        Intent start = new Intent(context, ShareSingleContactWithMultiplePersonActivity.class)
                .putExtra("CONTACT_NAME", "Carol").putExtra("CONTACT_NUMBER", "8801711000009");
        ShareSingleContactWithMultiplePersonActivity activity =
                Robolectric.buildActivity(ShareSingleContactWithMultiplePersonActivity.class, start).setup().get();
        // Idling lets the selection list fill before its row 0 is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.fragment.app.ListFragment) activity.contactFragment).getListView().performItemClick(null, 0, 0);
        activity.sendButton.performClick();
        // Idling delivers the broadcast posted by send before the asserts read it.
        shadowOf(Looper.getMainLooper()).idle();

        // As a worked example, name Carol with number 8801711000009 becomes
        // contact:{{Carol,8801711000009}}, addressed to 8801711000002.
        assertArrayEquals(new String[]{"8801711000002", "contact:{{Carol,8801711000009}}"}, sent.get(0));
        assertTrue(activity.isFinishing());
    }
}
