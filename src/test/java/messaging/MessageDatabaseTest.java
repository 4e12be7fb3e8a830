/*
 * Opens the per-user store for 8801711000000 before each test, then checks call logs, incoming SMS
 * and the block list by counting rows through count().
 */
package messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.telephony.SmsMessage;

import app.prefs.UserPrefs;

import com.elvalio.itelmobiledialer.util.BaseApplication;
import com.elvalio.itelmobiledialer.xdatabase.BlockListDao;
import com.elvalio.itelmobiledialer.xdatabase.MessageInserter;
import com.google.android.gms.measurement.internal.BlockListQueries;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The per-user store as the Application opens it after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageDatabaseTest {
    private MessageDatabase db;

    @Before
    public void signIn() {
        Application app = RuntimeEnvironment.getApplication();
        UserPrefs.setUsername("8801711000000");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(app);
        db = MessageDatabase.getInstance(app);
    }

    /**
     * Counts the rows of table that match the where clause, with its ? placeholders bound to args
     * in order, read through the store's readDb handle.
     */
    private long count(String table, String where, String... args) {
        return DatabaseUtils.queryNumEntries(db.readDb, table, where, args);
    }

    @Test
    public void missedCallIsLoggedOnceWithItsNumberAndCdrId() {
        // callerId holds the phone number and number holds the call's id. The checks below expect
        // them in the number and cdrId columns of log, plus one Call row in messages.
        ChatMetadata call = new ChatMetadata();
        call.callerId = "8801711000001"; // the phone number, as the push handlers fill it
        call.number = "cdr-7";           // the call's id
        call.type = 2;
        call.date = 1000;
        db.insertCallLog(call);

        assertTrue(db.hasCdrLog("cdr-7"));
        assertEquals(1, count("log", "number = ? and cdrId = ?", "8801711000001", "cdr-7"));
        assertEquals(1, count("messages", "number = ? and mime_type = 'Call'", "8801711000001"));
    }

    @Test
    public void incomingSmsIsStored() {
        // The PDU is parsed with the 3gpp format, and the check expects its sender and text as one
        // stored row.
        SmsMessage sms = SmsMessage.createFromPdu(hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07"), "3gpp");
        db.storeIncomingSms(new SmsMessage[]{sms}, 1);
        assertEquals(1, count("messages", "number = ? and messagecontent = ? and messagetype = 4", "31641600986", "How are you?"));
    }

    @Test
    public void blockListRoundTripAndSinglePlaceholder() {
        BlockListDao.blockNumber("8801711000002");
        assertTrue(BlockListQueries.isBlocked("8801711000002"));
        Cursor blocked = BlockListQueries.searchBlocked("");
        assertEquals(1, blocked.getCount());
        blocked.close();
        BlockListDao.unblockNumber("8801711000002");
        assertFalse(BlockListQueries.isBlocked("8801711000002"));

        // Two inserts for the same number must leave a single Dummy row.
        MessageInserter.insertMessage("8801711000003", 5);
        MessageInserter.insertMessage("8801711000003", 6);
        assertEquals(1, count("messages", "number = ? and mime_type = 'Dummy'", "8801711000003"));
    }

    /**
     * Each pair of hex digits becomes one byte. parseInt gives 0 to 255 and the cast keeps the low
     * 8 bits, so "F0" is 240 and becomes -16. An odd last character is ignored.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
