/*
 * Sends one raw SMS PDU in an SMS_RECEIVED broadcast. It then checks that exactly one row with the
 * expected number, text, type and notification values is in the messages table of the message
 * database.
 */
package com.elvalio.itelmobiledialer.receiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.elvalio.itelmobiledialer.util.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.prefs.UserPrefs;
import messaging.MessageDatabase;

/** An incoming SMS broadcast is stored as an unread SMS row. */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    @Test
    public void incomingSmsIsStored() {
        Application app = RuntimeEnvironment.getApplication();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(app);
        // SMS-DELIVER from +8801711 (international), 7-bit text "hi"
        byte[] pdu = {0, 4, 7, (byte) 0x91, (byte) 0x88, 0x10, 0x17, (byte) 0xF1, 0, 0,
                0x62, 0x21, 0x51, 0x02, 0, 0, 0, 2, (byte) 0xE8, 0x34};
        // The pdus extra is an Object array with one byte array per PDU, the form the platform
        // uses for this broadcast.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu}));
        // Idling runs the receiver before the count query.
        ShadowLooper.idleMainLooper();
        // The count must be exactly 1, so a duplicate insert, or a row with another type or
        // notification value, fails the test.
        assertEquals(1, DatabaseUtils.queryNumEntries(MessageDatabase.getInstance(app).readDb, "messages",
                "number = '8801711' and messagecontent = 'hi' and messagetype = 4 and notification = 1"));
    }
}
