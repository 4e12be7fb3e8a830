/*
 * Drives ReveFirebaseMessagingService by calling onMessageReceived directly with data-only
 * messages of a given type. setUp signs in a user, drops the cached MessageDatabase so the next
 * getInstance opens a store for that user, and creates the service. Type 4 must store a decoded
 * chat message and post notification 10005. Type 7 must log one missed call per call id even after
 * the in-memory id set is cleared, and type 0 must start DialerService with an empty got_push
 * extra.
 */
package com.elvalio.itelmobiledialer.service.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseApplication;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import app.prefs.UserPrefs;
import messaging.MessageDatabase;

@RunWith(RobolectricTestRunner.class)
public class ReveFirebaseMessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ReveFirebaseMessagingService service;

    @Before
    public void setUp() {
        UserPrefs.setUsername("8801700000001");
        UserPrefs.setPassword("pw");
        // Clearing the static instance keeps getInstance from reusing a database opened in an
        // earlier test.
        MessageDatabase.instance = null;
        BaseApplication.initUserData(context); // the stores of the signed-in user, as at the app's start
        service = Robolectric.buildService(ReveFirebaseMessagingService.class).create().get();
    }

    /** A data push as FCM hands it in. */
    private void push(String type, String number, String message, String callId) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("number", number);
        data.put("message", message);
        data.put("CallID", callId);
        // RemoteMessage.Builder needs a recipient address; only the data map varies between tests.
        service.onMessageReceived(new RemoteMessage.Builder("server@fcm.googleapis.com").setData(data).build());
    }

    /**
     * longForQuery returns the first column of the first row, here the count(*).
     */
    private long count(String sql, String arg) {
        return DatabaseUtils.longForQuery(MessageDatabase.getInstance(context).readDb, sql, new String[]{arg});
    }

    @Test
    public void chatMessageIsStoredAndNotified() {
        // The percent-encoded text must be stored as "Hello there", and the CallID "m-1{{}}x" must
        // be stored as m-1, the part before {{}}.
        push("4", "8801711000002", "Hello%20there", "m-1{{}}x");
        Cursor c = MessageDatabase.getInstance(context).readDb.rawQuery(
                "select messagecontent, number from messages where callerid = ?", new String[]{"m-1"});
        c.moveToFirst();
        assertEquals("Hello there", c.getString(0));
        assertEquals("8801711000002", c.getString(1));
        c.close();
        // The notification under id 10005 must show the decoded text.
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10005);
        assertEquals("Hello there", shadowOf(n).getContentText().toString());
    }

    @Test
    public void missedCallIsLoggedOncePerCallId() {
        push("7", "8801711000003", "audio", "c-7");
        ReveFirebaseMessagingService.activeCallIds.clear(); // as after a restart: the database check remains
        push("7", "8801711000003", "audio", "c-7");
        assertEquals(1, count("select count(*) from log where cdrId = ?", "c-7"));
        // Counting by number and log type 2 as well shows no second log row was written under
        // another cdr id.
        assertEquals(1, count("select count(*) from log where number = ? and type = 2", "8801711000003"));
    }

    @Test
    public void otherTypeWakesDialerService() {
        // lastPushTime is static and shared across tests, so it is zeroed before this push.
        ReveFirebaseMessagingService.lastPushTime = 0;
        push("0", "8801711000004", "call", "c-0");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(DialerService.class.getName(), started.getComponent().getClassName());
        // The started intent must carry got_push as an empty string, not just any value.
        assertEquals("", started.getStringExtra("got_push"));
    }
}
