/*
 * Covers the service's chat signalling with a second party over an in-process switch: incoming
 * text with delivery and seen receipts, history refill after local deletion, receipt times on the
 * status screen, group key fetching with E2E enabled, and SMS sending with a resend from the
 * failure notification. setUp resets the LocalBroadcastManager singleton, sets up users 100 and
 * 200, signs in 100, creates DialerService and waits for registration before registering 200. The
 * command helper sends a GUI broadcast and drains the main looper, so receivers on it have run
 * before the test goes on.
 */
package com.elvalio.itelmobiledialer.service;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.dialogues.SMSResendDialog;
import com.elvalio.itelmobiledialer.ims.MessageStatusDetailsActivity;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;


import app.e2e.E2EKeyRequests;
import app.prefs.UserPrefs;
import broadcast.LocalBroadcaster;
import messaging.MessageDatabase;
import stubs.SwitchServer;

/** Chat signalling of the service against the switch stand-in: receive, history, keys, SMS. */
@RunWith(RobolectricTestRunner.class)
public class ChatSignallingTest {
    private SwitchServer server;
    private SwitchServer.Party bob;
    private ServiceController<DialerService> controller;
    private MessageDatabase db;

    @Before
    public void setUp() throws Exception {
        // a fresh in-process bus: services that earlier tests in this JVM left running must not get the commands
        java.lang.reflect.Field bus = LocalBroadcastManager.class.getDeclaredField("mInstance");
        bus.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a new manager with no
        // receivers registered.
        bus.set(null, null);
        server = new SwitchServer(0);
        server.addUser("100", "secret");
        server.addUser("200", "pw2");
        // Turns on the E2E-Support setting on the switch, which the group key test relies on.
        server.settings.put("E2E-Support", "1");
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MobileDialer", 0).edit().putString("switch_ip", "127.0.0.1")
                .putString("switch_port", String.valueOf(server.port())).commit();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(app);
        db = MessageDatabase.getInstance(app);
        controller = Robolectric.buildService(DialerService.class).create();
        waitFor(() -> SIPProvider.registered && server.bindings.containsKey("100"));
        bob = new SwitchServer.Party(server, "200", "pw2");
        assertTrue(bob.register());
    }

    @After
    public void tearDown() {
        controller.destroy();
        bob.close();
        server.close();
    }

    /**
     * The varargs bind to ? placeholders, so a value holding a quote, such as don't forget, is
     * matched without escaping.
     */
    private long count(String table, String where, String... args) {
        return DatabaseUtils.queryNumEntries(db.readDb, table, where, args);
    }

    private void command(Intent intent) {
        LocalBroadcaster.getInstance(controller.get()).sendBroadcast(intent);
        // idle runs the queued main-looper work, so the receivers have handled the intent before
        // the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receivedTextIsStoredDeliveredAndRefilledByHistory() throws Exception {
        // An incoming text from 200 must be stored as messagetype 1 with status 200 exactly once.
        bob.message("100", "don't forget");
        waitFor(() -> count("messages", "number = '200' AND messagetype = 1 AND deliverystatus = 200") == 1);
        assertNotNull(bob.await("MESSAGE"));  // the delivery receipt
        // The seen command names the party and a cdr id; afterwards exactly one row holds status
        // 3210.
        command(new Intent(DialerService.GUI_ACTION).putExtra("seen", "200").putExtra("cdrID", "MESSAGE2003"));
        assertNotNull(bob.await("MESSAGE"));  // the seen receipt
        assertEquals(1, count("messages", "deliverystatus = 3210"));

        // Deleting locally and then asking for history with end time -1 checks that the text comes
        // back from the switch with its seen status 3210.
        db.deleteMessagesByNumber("200");
        command(new Intent("SEND_IM_USER_HISTORY_REQUEST_ACTION").putExtra("USER_HISTORY_REQUEST_END_TIME", "-1")
                .putExtra("KEY_NUMBER", "200"));
        waitFor(() -> count("messages", "number = '200' AND messagecontent = ? AND deliverystatus = 3210", "don't forget") == 1);
    }

    @Test
    public void statusDetailsShowTheReceiptTimes() throws Exception {
        // Two notices for call id c1 give the status table both a delivery time and a seen time.
        bob.notice("100", "DELIVERED", "c1");
        bob.notice("100", "SEEN", "c1");
        waitFor(() -> count("message_status_table", "callerid = 'c1' AND number = '200' AND seen_time > 0 AND delivery_time > 0") == 1);
        ActivityController<MessageStatusDetailsActivity> screen = Robolectric.buildActivity(MessageStatusDetailsActivity.class,
                new Intent().putExtra("KEY_CALL_ID", "c1")).setup();
        screen.recreate();  // as on rotation: still one message bubble
        MessageStatusDetailsActivity details = screen.get();
        // Exactly one fragment must remain after the recreate.
        assertEquals(1, details.getSupportFragmentManager().getFragments().size());
        TextView seen = details.findViewById(R.id.tvSeenTime);
        // The seen time text must differ from the pending string, so a time was filled in.
        assertNotEquals(details.getString(R.string.pending), seen.getText().toString());
    }

    @Test
    public void groupKeysAreFetchedAndStored() throws Exception {
        // The local group g1 must exist for the count below to find its row.
        db.createGroup("g1", "Team", "100", "100", 1, "", 0);
        E2EKeyRequests.requestGroupPublicKey(controller.get(), "g1");
        // Element 0 of the switch's stored key for g1 must equal buddy_public_key, with the group
        // also marked encrypted.
        waitFor(() -> server.keys.containsKey("g1")
                && count("group_table", "groupid = 'g1' AND is_encrypted_group = 1 AND buddy_public_key = ?", server.keys.get("g1")[0]) == 1);
    }

    @Test
    public void smsGoesThroughTheSwitchAndARefusedOneIsResentFromItsNotification() throws Exception {
        // The predicate reads each stored SMS as sender, recipient and text at positions 0, 1 and
        // 2.
        command(new Intent(DialerService.GUI_ACTION).putExtra("sendsms", "").putExtra("to1", new String[]{"8801711"})
                .putExtra("compose", "hi there"));
        waitFor(() -> server.sms.values().stream().anyMatch(s -> s[0].equals("100") && s[1].equals("8801711") && s[2].equals("hi there")));
        // Exactly one row of messagetype 3 is stored for the number.
        assertEquals(1, count("messages", "number = '8801711' AND messagetype = 3"));

        // This recipient has the letter O where the first one had a zero; the test expects it
        // refused and notification 20004 posted.
        command(new Intent(DialerService.GUI_ACTION).putExtra("sendsms", "").putExtra("to1", new String[]{"88O1711"})
                .putExtra("compose", "typo"));
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getNotification(20004) != null);
        // The notification's content intent is unwrapped to the intent it would start, and that
        // intent opens the resend dialog.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(20004).contentIntent).getSavedIntent();
        SMSResendDialog dialog = Robolectric.buildActivity(SMSResendDialog.class, tap).setup().get();
        assertEquals(dialog.getString(R.string.sms_not_sent, "88O1711"), ((TextView) dialog.findViewById(R.id.confirmation_message)).getText().toString());
        // The count of 2 is the refused row plus the resent one.
        dialog.okButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> count("messages", "number = '88O1711' AND messagecontent = 'typo' AND messagetype = 3") == 2);
    }
}
