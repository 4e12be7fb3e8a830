/*
 * Keeps the dialer's per-user SQLite data (one-to-one and group messages, the call log,
 * subscribers, groups, device contacts and contact lookup keys) and exposes typed reads and writes
 * over it. A lazily built singleton opens one helper whose file name ends with the logged-in
 * username, holds a readable and a writable handle, and resets every subscriber's presence when it
 * is built. Writers fill ContentValues, insert, replace or update a table, then call notifyChange
 * on one or more content URIs so registered observers re-query. Readers either return an open
 * Cursor that the caller must close, or copy values into a scalar or entry object and close the
 * cursor here. Most methods catch every exception, print it and fall back to null, 0, false or an
 * empty object.
 */
package messaging;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import app.e2e.ParsedResponse;
import app.prefs.DataCache;
import app.prefs.Prefs;
import app.prefs.UserPrefs;

import com.elvalio.itelmobiledialer.ims.GroupInfo;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.service.contact.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.MimeTypeResolver;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.xdatabase.AppContentUris;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import notifications.NotificationHelper;
import timber.log.Timber;

/**
 * Only importContacts and resetSubscriberPresence are synchronized; every other method relies on
 * the caller's threading and on SQLiteDatabase's own locking.
 */
public final class MessageDatabase {

    /**
     * The application context is kept rather than the one passed in, so the long-lived singleton
     * does not hold on to an Activity.
     */
    public Context appContext;
    public MessagesDbHelper dbHelper;
    /**
     * Both handles come from the same helper; most methods query through readDb and change data
     * through writeDb, while a few key and encryption readers ask dbHelper for a database again on
     * each call.
     */
    public SQLiteDatabase writeDb;
    public SQLiteDatabase readDb;

    /**
     * These aliases point at AppContentUris fields whose names differ from the alias names. Match
     * observers by value, not by name.
     */
    public static final Uri callLogUri =  AppContentUris.callLogUri;
    public static final Uri conversationUri =  AppContentUris.smsLogUri;

    public static final Uri subscriberUri =  AppContentUris.subscriberUri;
    public static final Uri messageUri =  AppContentUris.messagesUri;
    public static final Uri groupMessageUri =  AppContentUris.messagesHistoryUri;
    public static final Uri groupUri =  AppContentUris.topUpLogUri;
    public static final Uri lookupUri =  AppContentUris.rechargeUri;
    public static final Uri contactsUri = AppContentUris.contactsUri;
    public static final Uri eligibleUri =  AppContentUris.blockUri;


    /**
     * Set by RecentCallsFragment: true only between its onResume and onPause.
     */
    public static boolean isScreenResumed = false;

    /**
     * Stays null until initInstance succeeds, and initInstance leaves it null when no user is
     * logged in or the context is null, so getInstance can return null.
     */
    public static MessageDatabase instance;

    /**
     * Each account gets its own file, because the name is "mobiledialer.db" with the username
     * appended directly; a user "u1" opens "mobiledialer.dbu1". Opening both handles here runs the
     * helper's create or upgrade step at construction time instead of at the first query.
     */
    public MessageDatabase(Context context) {
        appContext = context.getApplicationContext();

        dbHelper = new MessagesDbHelper(context, "mobiledialer.db" + UserPrefs.getUsername());

        AppLog.log("datahelper ready : " + dbHelper.getDatabaseName());
        readDb = dbHelper.getReadableDatabase();
        writeDb = dbHelper.getWritableDatabase();
        // Every subscriber row starts with presencestate 4 for this instance, so no presence value
        // written before the instance was built survives into it.
        resetSubscriberPresence();
    }

    /**
     * Builds the instance on first use only; later calls return the cached one even if the
     * logged-in user has changed, so an account switch needs initInstance to be called again.
     */
    public static MessageDatabase getInstance(Context context) {
        if (instance == null) {
            initInstance(context);
        }
        return instance;
    }

    /**
     * While logged in, each call builds a fresh instance and replaces the stored one; otherwise
     * the stored instance is left as it was and only a log line is written.
     */
    public static void initInstance(Context context) {
        if (UserPrefs.isLoggedIn() && context != null) {
            instance = new MessageDatabase(context);
        }
        else {
            AppLog.log("datahelper failed to prepare");
        }
    }

    /**
     * Removes at most one international or trunk prefix, testing "+", "00", "011" and "0" in that
     * order and stripping only the first match. Examples: "+8801711" gives "8801711", "0044207"
     * gives "44207", "0115550100" gives "15550100", "0171" gives "171". "00" is tested before "0"
     * so that "0044207" does not turn into "044207". Null becomes an empty string, and spaces or
     * dashes are left in place.
     */
    public static String normalizeNumber(String number) {
        if (number == null) {
            return "";
        }

        if (number.startsWith("+")) {
            number = number.substring(1);
        }
        else if (number.startsWith("00")) {
            number = number.substring(2);
        }
        else if (number.startsWith("011")) {
            number = number.substring(3);
        }
        else if (number.startsWith("0")) {
            number = number.substring(1);
        }
        return number;
    }

    /**
     * Writes one non-broadcast row to messages unless messageExists finds the same callerid,
     * number, editcount and content, or the entry carries editCount -1. The row goes in through
     * replace, so a row that clashes with a unique constraint of the table is deleted and this one
     * is inserted.
     */
    public final void createMessageLog(MessageEntry messageEntry) {
        if (messageExists(messageEntry) || messageEntry.editCount == -1) {
            return;
        }
        try {
            MimeType mimeType = MimeTypeResolver.getMimeType(messageEntry.content);
            ContentValues cv = new ContentValues();
            cv.put("number", messageEntry.number);
            cv.put("date", messageEntry.time);
            cv.put("notification", messageEntry.status);
            cv.put("messagecontent", messageEntry.content);
            cv.put("messagetype", messageEntry.type);
            cv.put("callerid", messageEntry.callerId);
            cv.put("deliverystatus", messageEntry.deliveryStatus);
            cv.put("is_broadcast_message", 0);
            cv.put("ocid", messageEntry.ocid);
            cv.put("qcid", messageEntry.qcid);
            cv.put("quote_preview_content", messageEntry.quoteData);
            cv.put("quote_from_user", messageEntry.quoteFromUser);
            cv.put("quote_file_path", messageEntry.quoteMessageFilePath);
            if (messageEntry.editCount == 0) {
                cv.put("received", System.currentTimeMillis()); // actually first time message had come OR latest fetch
            }
            else {
                // For an edit the received time is copied from a row already stored under the same
                // callerid, which keeps an edited message at its original place in received order;
                // for example, an original stored with received 1000 and later edited with
                // editCount 1 is written with received 1000 again.
                long received = getMessageReceivedTime(messageEntry.callerId);
                if (received == 0) {
                    received = System.currentTimeMillis();  // first time message had come
                }
                cv.put("received", received);
            }
            // The mime type comes from the text content here, not from filePath, unlike
            // insertMessage.
            cv.put("mime_type", mimeType.toString());
            cv.put("editcount", messageEntry.editCount);

            // A null or empty filePath leaves the filepath column to its table default.
            if (!TextUtils.isEmpty(messageEntry.filePath)) {
                cv.put("filepath", messageEntry.filePath);
            }


            cv.put("is_encrypted", messageEntry.isEncrypted);
            cv.put("is_decrypted", messageEntry.isDecrypted);

            // replace returns the new row id, or -1 when the insert fails, and the value is only
            // logged.
            long rowid = writeDb.replace("messages", null, cv);
            Timber.d(String.valueOf(rowid));

            // All three URIs are notified after each write, so observers registered on any one of
            // them re-query.
            appContext.getContentResolver().notifyChange(messageUri, null);
            appContext.getContentResolver().notifyChange(subscriberUri, null);
            appContext.getContentResolver().notifyChange(groupMessageUri, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps and duplicate rule as createMessageLog, but the row is flagged
     * is_broadcast_message 1, which getCombinedMessageLogs filters out of its one-to-one part.
     */
    public final void createBroadcastMessageLog(MessageEntry messageEntry) {
        if (messageExists(messageEntry) || messageEntry.editCount == -1) {
            return;
        }
        try {
            Timber.e("broadcast message log creating");
            MimeType mimeType = MimeTypeResolver.getMimeType(messageEntry.content);
            ContentValues cv = new ContentValues();
            cv.put("number", messageEntry.number);
            cv.put("date", messageEntry.time);
            cv.put("notification", messageEntry.status);
            cv.put("messagecontent", messageEntry.content);
            cv.put("messagetype", messageEntry.type);
            cv.put("callerid", messageEntry.callerId);
            cv.put("deliverystatus", messageEntry.deliveryStatus);
            cv.put("is_broadcast_message", 1);
            cv.put("ocid", messageEntry.ocid);
            cv.put("qcid", messageEntry.qcid);
            cv.put("quote_preview_content", messageEntry.quoteData);
            cv.put("quote_from_user", messageEntry.quoteFromUser);
            cv.put("quote_file_path", messageEntry.quoteMessageFilePath);
            if (messageEntry.editCount == 0) {
                cv.put("received", System.currentTimeMillis()); // actually first time message had come OR latest fetch
            }
            else {
                long received = getMessageReceivedTime(messageEntry.callerId);
                if (received == 0) {
                    received = System.currentTimeMillis();  // first time message had come
                }
                cv.put("received", received);
            }
            cv.put("mime_type", mimeType.toString());
            cv.put("editcount", messageEntry.editCount);

            if (!TextUtils.isEmpty(messageEntry.filePath)) {
                cv.put("filepath", messageEntry.filePath);
            }


            cv.put("is_encrypted", messageEntry.isEncrypted);
            cv.put("is_decrypted", messageEntry.isDecrypted);

            long rowid = writeDb.replace("messages", null, cv);
            Timber.d(String.valueOf(rowid));

            appContext.getContentResolver().notifyChange(messageUri, null);
            appContext.getContentResolver().notifyChange(subscriberUri, null);
            appContext.getContentResolver().notifyChange(groupMessageUri, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Group counterpart of createMessageLog writing to group_messages with a groupid. For entries
     * of type 0 it also records an eligible-count row that holds the group's member count,
     * excluding the user, for the message's callerid.
     */
    public final void createGroupMessageLog(MessageEntry messageEntry) {
        AppLog.log("createGroupMessageLog");

        Cursor c = null;
        boolean found = false;
        try {
            // The duplicate check matches callerid, number, editcount and content; editCount is
            // joined into the SQL as an int literal and the others are bound. If the query throws,
            // found stays false and the insert goes ahead.
            c = readDb.query("group_messages", new String[]{"_id"}, "callerid = ? and number = ? and editcount =" + messageEntry.editCount + " and messagecontent = ?",
                    new String[]{String.valueOf(messageEntry.callerId), String.valueOf(messageEntry.number), String.valueOf(messageEntry.content)}, null, null, null);
            if (c.getCount() > 0) {
                found = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        if (found || messageEntry.editCount == -1) {
            AppLog.log("createGroupMessageLog never imagined");
            return;
        }
        AppLog.log("createGroupMessageLog >>");
        try {
            MimeType mimeType = MimeTypeResolver.getMimeType(messageEntry.content);
            ContentValues cv = new ContentValues();
            cv.put("number", messageEntry.number);
            cv.put("date", messageEntry.time);
            cv.put("notification", messageEntry.status);
            cv.put("messagecontent", messageEntry.content);
            cv.put("messagetype", messageEntry.type);
            cv.put("groupid", messageEntry.groupId);
            cv.put("callerid", messageEntry.callerId);
            cv.put("deliverystatus", messageEntry.deliveryStatus);
            if (messageEntry.editCount == 0) {
                cv.put("received", System.currentTimeMillis()); // actually first time message had come OR latest fetch
            }
            else {
                // Edits reuse the received time of an earlier group row with this callerid, looked
                // up in group_messages rather than messages.
                long received = getGroupReceivedTime(messageEntry.callerId);
                if (received == 0) {
                    received = System.currentTimeMillis();  // first time message had come
                }
                cv.put("received", received);
            }
            cv.put("mime_type", mimeType.toString());
            cv.put("ocid", messageEntry.ocid);
            cv.put("qcid", messageEntry.qcid);
            cv.put("quote_preview_content", messageEntry.quoteData);
            cv.put("quote_from_user", messageEntry.quoteFromUser);
            cv.put("quote_file_path", messageEntry.quoteMessageFilePath);
            cv.put("editcount", messageEntry.editCount);

            String filePath = messageEntry.filePath;
            if (!TextUtils.isEmpty(filePath)) {
                cv.put("filepath", filePath);
            }

            cv.put("is_encrypted", messageEntry.isEncrypted);
            cv.put("is_decrypted", messageEntry.isDecrypted);

            long rowid = writeDb.replace("group_messages", null, cv);
            Timber.d(String.valueOf(rowid));

            // Add entry in message eligible table for outgoing messages
            if (messageEntry.type == 0) {
                int memberCount;
                // The member count comes from DataCache.countMap when it has the group, and from
                // GroupInfo only otherwise; with countMap holding 5 for the group, eligibleCount
                // is 5.
                if (DataCache.countMap.containsKey(messageEntry.groupId)) {
                    memberCount = DataCache.countMap.get(messageEntry.groupId);
                }
                else {
                    memberCount = GroupInfo.get(appContext, messageEntry.groupId).memberCountButMe;
                }

                String gid = messageEntry.groupId;
                String callerId = messageEntry.callerId;

                ContentValues eligibleTableCv = new ContentValues();
                eligibleTableCv.put("callerid", callerId);
                eligibleTableCv.put("eligibleCount", memberCount);
                eligibleTableCv.put("groupid", gid);
                // Conflict flag 2 is
                // SQLiteDatabase.CONFLICT_ABORT. insertWithOnConflict throws on a constraint
                // violation. That lands in the catch below and skips the notifyChange calls,
                // although the group_messages row is already written.
                long affectedRows = writeDb.insertWithOnConflict("group_message_eligible_table", null, eligibleTableCv, SQLiteDatabase.CONFLICT_ABORT);
                AppLog.log("affectedRows = " + affectedRows);
            }
            else {
                AppLog.log("received");
            }

            appContext.getContentResolver().notifyChange(messageUri, null);
            appContext.getContentResolver().notifyChange(subscriberUri, null);
            appContext.getContentResolver().notifyChange(groupMessageUri, null);
        }
        catch (Exception e) {
            AppLog.log(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the received value of the first row with this callerid in whatever order SQLite
     * yields it, since there is no ORDER BY, or 0 when none exists. No exception is caught here,
     * so a failing query reaches the caller.
     */
    public final long getMessageReceivedTime(String callerId) {
        Cursor c = null;

        try {
            c = readDb.query("messages", new String[] {"received"}, "callerid= ?", new String[] {callerId}, null, null, null);
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {
                    return c.getLong(0);
                }
            }

            return 0;
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Same lookup as getMessageReceivedTime, run against group_messages.
     */
    public final long getGroupReceivedTime(String callerId) {
        Cursor c = null;

        try {
            c = readDb.query("group_messages", new String[] {"received"}, "callerid = ?", new String[] {callerId}, null, null, null);
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {
                    return c.getLong(0);
                }
            }

            return 0;
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Identity is the tuple callerid, number, editcount and content. String.valueOf turns a null
     * field into the text "null", so a null callerId matches only a stored "null". On a query
     * error it answers false, which lets callers insert.
     */
    public final boolean messageExists(MessageEntry message) {
        Cursor c = null;
        boolean found = false;

        try {
            c = readDb.query("messages", new String[]{"_id"}, "callerid = ? and number = ? and editcount =" + message.editCount + " and messagecontent = ?",
                    new String[]{String.valueOf(message.callerId), String.valueOf(message.number), String.valueOf(message.content)}, null, null, null);
            if (c.getCount() > 0) {
                found = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return found;
    }


    /**
     * Suffix match: the normalized number gets a leading "%" for LIKE, so "+8801711" becomes
     * "%8801711" and matches any stored number that ends in those digits, such as "8801711" or
     * "08801711". A "%" or "_" in the input also acts as a wildcard.
     */
    public final boolean subscriberExists(String number) {
        Cursor c = null;
        boolean found = false;

        try {
            c = readDb.query("subscriber", new String[]{"_id"}, "number like ?", new String[]{"%" + normalizeNumber(number)}, null, null, null);
            if (c.getCount() > 0) {
                found = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return found;
    }

    /**
     * Exact match after normalization: "+8801711" finds only a row whose number is exactly
     * "8801711", unlike the suffix match in subscriberExists.
     */
    public final boolean hasSubscriber(String number) {
        boolean found = false;

        Cursor c = null;
        try {
            c = readDb.query("subscriber", new String[]{"_id"}, "number = ?", new String[]{normalizeNumber(number)}, null, null, null);
            if (c.getCount() > 0) {
                found = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return found;
    }

    /**
     * True when group_table has at least one row for the id; a null id is bound as the text
     * "null".
     */
    public final boolean groupExists(String groupId) {
        Cursor c = null;
        boolean found = false;

        try {
            c = readDb.query("group_table", new String[] {"groupid"}, "groupid = ?", new String[] {String.valueOf(groupId)}, null, null, null);
            if (c.getCount() > 0) {
                found = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return found;
    }

    /**
     * Checks whether a lookup key is stored at all, for any number; createSubscriberLookup relies
     * on this to store each key once.
     */
    public final boolean lookupKeyExists(String lookupKey) {
        Cursor c = null;
        boolean found = false;

        try {
            c = readDb.query("subscriber_lookup_table", new String[]{"lookup_key"}, "lookup_key = ?", new String[]{String.valueOf(lookupKey)}, null, null, null);
            if (c.getCount() > 0) {
                found = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return found;
    }

    /**
     * Inserts one call log row from fields whose names differ from their columns: callerId goes to
     * number, futureSendTime to call_type, number to cdrId and processedNumber to
     * record_file_path. processed_number is derived from callerId with the user's country code.
     */
    public final void insertCallLog(ChatMetadata msg) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("number", msg.callerId);
            cv.put("type", msg.type);
            cv.put("date", msg.date);
            cv.put("duration", msg.duration);
            cv.put("call_type", msg.futureSendTime);
            cv.put("is_video_call", msg.isVideoCall);
            cv.put("call_rate", msg.rate);
            cv.put("cdrId", msg.number);
            if (!TextUtils.isEmpty(msg.processedNumber)) {
                cv.put("record_file_path", msg.processedNumber);
            }

            String phoneNumber = msg.callerId;
            int countryCode = UserPrefs.getCountryCode();
            cv.put("processed_number", NetworkUtil.getProcessedNumber(phoneNumber, countryCode));

            long rowId = writeDb.insert("log", null, cv);
            // insert returns -1 on failure, so notifications, the missed-call counter and the call
            // message happen only for a stored row.
            if (rowId > 0) {
                appContext.getContentResolver().notifyChange(callLogUri, null);
                if (msg.type == 2 && !isScreenResumed) {
                    // Read-then-write of a preference counter, for example 3 becomes 4; two
                    // threads running this at once can both read 3.
                    Prefs.putInt("KEY_MISSED_CALL_COUNT", Prefs.getInt("KEY_MISSED_CALL_COUNT", 0) + 1);
                    NotificationHelper.notifyMissedCall();
                }
                if (msg.type == 2) {
                    // Type 2 also adds a text entry to messages; buildCallMessage gives it a fresh
                    // callerId, so the duplicate check in createMessageLog never matches an
                    // earlier call.
                    createMessageLog(buildCallMessage(msg));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a call record into an incoming message entry. The label is chosen by isVideoCall and
     * type, with 2 missed, 1 incoming, 0 outgoing and any other value "Call through"; a video call
     * of type 1 yields the content "<<<{{<<<Incoming video call>>>}}>>>". The callerId is the
     * caller number, then the current milliseconds, then a unique id, for example "123" + "1000" +
     * id.
     */
    public static MessageEntry buildCallMessage(ChatMetadata msg) {
        MessageEntry messageEntry = new MessageEntry();
        messageEntry.number = msg.callerId;
        messageEntry.time = msg.date;
        messageEntry.status = 0;

        String message;

        if (msg.isVideoCall) {
            if (msg.type == 2) {
                message = "Missed video call";
            }
            else if (msg.type == 1) {
                message = "Incoming video call";
            }
            else if (msg.type == 0) {
                message = "Outgoing video call";
            }
            else {
                message = "Call through video call";
            }
        }
        else {
            if (msg.type == 2) {
                message = "Missed audio call";
            }
            else if (msg.type == 1) {
                message = "Incoming audio call";
            }
            else if (msg.type == 0) {
                message = "Outgoing audio call";
            }
            else {
                message = "Call through audio call";
            }
        }

        messageEntry.content = "<<<{{<<<" + message + ">>>}}>>>";

        messageEntry.type = 1;
        messageEntry.callerId = msg.callerId + System.currentTimeMillis() + NetworkUtil.getUniqueId();
        messageEntry.deliveryStatus = 200;
        messageEntry.filePath = null;

        return messageEntry;
    }

    /**
     * A leaner insert. received is the message's own time, not the arrival time, and
     * editcount, quote and encryption columns are not written. An empty filePath is still stored
     * here; only null is left out. editCount -1 is not checked.
     */
    public final void insertMessage(MessageEntry msg) {
        if (messageExists(msg)) {
            return;
        }

        try {
            ContentValues cv = new ContentValues();
            cv.put("number", msg.number);
            cv.put("date", msg.time);
            cv.put("notification", msg.status);
            cv.put("messagecontent", msg.content);
            cv.put("messagetype", msg.type);
            cv.put("callerid", msg.callerId);
            cv.put("deliverystatus", msg.deliveryStatus);
            cv.put("received", msg.time);
            // A non-empty filePath decides the mime type through the file's type, for example a
            // path ending in ".jpg"; otherwise the type comes from the text content.
            cv.put("mime_type", (!TextUtils.isEmpty(msg.filePath) ? MimeTypeResolver.getFileType(msg.filePath) : MimeTypeResolver.getMimeType(msg.content)).toString());

            String filePath = msg.filePath;
            if (filePath != null) {
                cv.put("filepath", filePath);
            }

            long rowid = writeDb.replace("messages", null, cv);
            Timber.d(String.valueOf(rowid));
            appContext.getContentResolver().notifyChange(messageUri, null);
            appContext.getContentResolver().notifyChange(subscriberUri, null);
            appContext.getContentResolver().notifyChange(groupMessageUri, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds contacts from a contacts-provider cursor that must have the columns data1,
     * display_name, lookup, contact_id, starred and photo_uri. Rows are written into
     * contacts_temp, and then the old table is renamed away, the temporary table is renamed to
     * contacts and the old one is dropped, so the live table stays complete until the swap. The
     * input cursor is closed here. The return value counts every row visited, including rows whose
     * insert failed.
     */
    public final synchronized int importContacts(Cursor c) {
        String username = UserPrefs.getUsername();
        int countryCode = UserPrefs.getCountryCode();
        int count = 0;
        try {
            System.currentTimeMillis();
            writeDb.beginTransaction();
            writeDb.execSQL("create table if not exists contacts_temp(_id integer primary key autoincrement, number text not null, name text, lookup_key text not null, contact_id text not null, photo_uri text default null, processed_number text , is_favourite integer)");
            final String INSERT = "INSERT INTO " + "contacts_temp" + " (number, name, lookup_key, contact_id, photo_uri, is_favourite, processed_number)" + " VALUES (?, ?, ?, ?, ?, ?, ?)";
            SQLiteStatement stmt = writeDb.compileStatement(INSERT);
            if (c.moveToFirst()) {
                Uri photoUri;
                do { //write all contacts in the temp contacts table
                    try {
                        String number = c.getString(c.getColumnIndex("data1"));
                        String name = c.getString(c.getColumnIndex("display_name"));
                        String lookUpKey = c.getString(c.getColumnIndex("lookup"));
                        String contactId = c.getString(c.getColumnIndex("contact_id"));
                        int isFavourite = c.getInt(c.getColumnIndex("starred"));

                        String uri = c.getString(c.getColumnIndex("photo_uri"));

                        if (uri != null) {
                            photoUri = Uri.parse(uri);
                        }
                        else {
                            photoUri = null;
                        }

                        // SQLiteStatement.bindString throws on null, so a row with a null number,
                        // name, lookup key or contact id is skipped by the per-row catch and the
                        // loop goes on.
                        stmt.bindString(1, number);
                        stmt.bindString(2, name);
                        stmt.bindString(3, lookUpKey);
                        stmt.bindString(4, contactId);
                        // A missing photo is stored as an empty string, not SQL NULL.
                        if (photoUri == null) {
                            stmt.bindString(5, "");
                        }
                        else {
                            stmt.bindString(5, photoUri.toString());
                        }
                        stmt.bindLong(6, isFavourite);
                        int length = username.length();
                        // With a username set, processed_number comes from NetworkUtil and the
                        // user's country code; without one, only the digits are kept, so "+1 (555)
                        // 010-1234" becomes "15550101234".
                        if (length > 0) {
                            stmt.bindString(7, NetworkUtil.getProcessedNumber(number, countryCode));
                        }
                        else {
                            stmt.bindString(7, number.replaceAll("\\D", ""));
                        }
                        stmt.execute();
                        stmt.clearBindings();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The check runs before count is incremented, so it fires on the first row and
                    // then every 250 rows (0, 250, 500 and so on); yieldIfContendedSafely may
                    // commit the work so far and let a waiting thread use the database before the
                    // transaction resumes.
                    if (count % 250 == 0) {
                        writeDb.yieldIfContendedSafely();
                    }
                    count++;
                }
                while (c.moveToNext());

                // Each step has its own try so one failure does not stop the next; if contacts
                // does not exist, the first rename fails, the second still promotes contacts_temp
                // and the drop fails harmlessly. An empty cursor skips the whole swap, leaving
                // contacts as it was and returning 0.
                try {
                    writeDb.execSQL("ALTER TABLE contacts RENAME TO contacts_temp_t;");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    writeDb.execSQL("ALTER TABLE contacts_temp RENAME TO contacts;");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    writeDb.execSQL("DROP TABLE contacts_temp_t;");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            stmt.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The transaction is marked successful and ended here whether or not the body threw,
            // so rows written up to a failure are committed. The loader service is then started
            // with RELOAD_CONTACT_DATA set, and four URIs are notified.
            try {
                writeDb.setTransactionSuccessful();
                writeDb.endTransaction();
                Intent loadContactsIntent = new Intent(appContext, CommonDataLoaderService.class);
                loadContactsIntent.putExtra("RELOAD_CONTACT_DATA", true);
                appContext.startService(loadContactsIntent);
                appContext.getContentResolver().notifyChange(contactsUri, null);
                appContext.getContentResolver().notifyChange(callLogUri, null);
                appContext.getContentResolver().notifyChange(groupMessageUri, null);
                appContext.getContentResolver().notifyChange(subscriberUri, null);
                c.close();
            }
            catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return count;
    }


    /**
     * Records (number, lookup key) pairs for the device contacts that the platform's PhoneLookup
     * matches to the number. Once the first_launch preference is false, the contact loader service
     * is started before the lookup. The provider query is outside any try, so an exception from
     * it, such as a missing contacts permission, reaches the caller.
     */
    public final void createSubscriberLookup(String number) {
        if (!Prefs.getBoolean("first_launch", true)) {
            Intent loadContactsIntent = new Intent(appContext, CommonDataLoaderService.class);
            appContext.startService(loadContactsIntent);
        }
        Cursor c = appContext.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null);
        if (c != null && c.moveToFirst()) {
            do {
                try {
                    String lookUpKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    // A key already stored for any number blocks the insert, so a contact reached
                    // through a second number keeps its first pairing; each new pair notifies
                    // subscriberUri.
                    if (!lookupKeyExists(lookUpKey)) {
                        ContentValues cv = new ContentValues();
                        cv.put("number", number);
                        cv.put("lookup_key", lookUpKey);

                        writeDb.insert("subscriber_lookup_table", null, cv);

                        appContext.getContentResolver().notifyChange(subscriberUri, null);

                        Timber.i("createSubscriberLookup subsciber added " + number);
                    }
                }
                catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Writes a group row through replace with member 1. creator_number and group_type are set only
     * when non-empty. The broadcast flag is 1 when the name contains "multicast=1", for example
     * "Team multicast=1". groupname.length() runs before the try, so a null name throws to the
     * caller.
     */
    public final void createGroup(String groupid, String groupname,
                            String owner, String creatorNumber,
                            int isCreator, String groupType,
                            int isEncrypted) {
        Timber.v("createGroup");
        int length = groupname.length();
        try {
            if (length == 0) {
                // An empty name is stored as "Group"; the broadcast check below runs on the
                // replaced name, so this default is never flagged.
                groupname = "Group";
            }

            ContentValues cv = new ContentValues();
            cv.put("number", owner);
            cv.put("groupid", groupid);
            cv.put("groupname", groupname);
            cv.put("creator", isCreator);
            cv.put("member", 1);
            if (!TextUtils.isEmpty(creatorNumber)) {
                cv.put("creator_number", creatorNumber);
            }

            if (groupType != null && groupType.length() > 0) {
                cv.put("group_type", groupType);
            }

            cv.put("is_encrypted_group", isEncrypted);



            if (groupname.contains("multicast=1")) {
                cv.put("is_broadcast_group", 1);
            }
            else {
                cv.put("is_broadcast_group", 0);
            }

            writeDb.replace("group_table", null, cv);

            appContext.getContentResolver().notifyChange(messageUri, null);
            appContext.getContentResolver().notifyChange(groupMessageUri, null);
            Timber.i("group added " + groupname);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes deliverystatus only on rows matching both number and callerid; the three URIs are
     * notified even when no row matched.
     */
    public final void updateMessageStatus(String number, String callerId, int status, String mimeType) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("deliverystatus", status);
            writeDb.update("messages", cv, "number = ? and callerid = ?", new String[] {String.valueOf(number), String.valueOf(callerId)});
            Timber.d("Number: " + number + " CallerID: " + callerId + " status: " + status);
            appContext.getContentResolver().notifyChange(subscriberUri, null);
            appContext.getContentResolver().notifyChange(messageUri, null);
            appContext.getContentResolver().notifyChange(groupMessageUri, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches on callerid alone in messages and notifies only messageUri.
     */
    public final void updateMessageDeliveryStatus(String callerId, int status) {
        Timber.v("updateGroupMessageDeliveryStatus");
        try {
            ContentValues cv = new ContentValues();
            cv.put("deliverystatus", status);

            writeDb.update("messages", cv, "callerid=?", new String[] {callerId});
            appContext.getContentResolver().notifyChange(messageUri, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates group_messages rows by callerid, yet only messageUri is notified, so an observer
     * registered on groupMessageUri alone is not told.
     */
    public final void updateGroupDeliveryStatus(String callerId, int status) {
        Timber.v("updateGroupMessageDeliveryStatus");
        try {
            ContentValues cv = new ContentValues();
            cv.put("deliverystatus", status);

            writeDb.update("group_messages", cv, "callerid=?", new String[] {callerId});
            appContext.getContentResolver().notifyChange(messageUri, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes an existing subscriber row's _id, lookup key and image hash from the device
     * contacts. update never inserts, so a number with no row changes nothing (0 rows affected),
     * yet both URIs are still notified.
     */
    public final void updateSubscriber(String number, String imageHash) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("number", number);
            long contactId = ContactLookup.getContactId(appContext, number);
            cv.put("_id", contactId);
            String contactName = " ";
            cv.put("presencenote", contactName);
            String lookupKey = ContactLookup.getLookupKey(appContext, number);
            cv.put("lookup_key", lookupKey);
            cv.put("subscriberimagehash", imageHash);

            int affectedNumber = writeDb.update("subscriber", cv, "number = ?", new String[] {number});
            appContext.getContentResolver().notifyChange(subscriberUri, null);
            appContext.getContentResolver().notifyChange(groupMessageUri, null);
            Timber.i("subscriber updated " + number + " rows affected " + affectedNumber);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a call status to a message delivery status: 2 gives 100, 1 gives 404, 0 gives 200 and
     * any other value gives 100; status 1 therefore writes 404. Observers are notified only when
     * at least one row changed.
     */
    public final void updateCallStatus(String callerId, int status) {
        int deliveryStatus;
        if (status == 2) {
            deliveryStatus = 100;
        }
        else if (status == 1) {
            deliveryStatus = 404;
        }
        else if (status == 0) {
            deliveryStatus = 200;
        }
        else {
            deliveryStatus = 100;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put("deliverystatus", deliveryStatus);

            int affected = writeDb.update("messages", cv, "callerid = ?", new String[] {String.valueOf(callerId)});
            if (affected > 0) {
                appContext.getContentResolver().notifyChange(conversationUri, null);
                appContext.getContentResolver().notifyChange(messageUri, null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The groupName argument is written to the number column, which getGroupNumbers later splits
     * on ";", so a value such as "a;b" holds two members. Returns the number of rows updated, or 0
     * on error.
     */
    public final int updateGroupNumber(String groupId, String groupName) {
        int rowID = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put("groupid", groupId);
            cv.put("number", groupName);
            rowID = writeDb.update("group_table", cv, "groupid = ?", new String[] {groupId});
            appContext.getContentResolver().notifyChange(messageUri, null);
            appContext.getContentResolver().notifyChange(groupMessageUri, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rowID;
    }

    /**
     * Zeroes the notification column on every row for the number, which removes that conversation
     * from the sums in getUnseenMessageCount and getCombinedMessageLogs.
     */
    public final void clearMessageNotifications(String number) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("notification", (short)0);
            writeDb.update("messages", cv, "number = ?", new String[] {String.valueOf(number)});
            appContext.getContentResolver().notifyChange(subscriberUri, null);
            appContext.getContentResolver().notifyChange(messageUri, null);
            appContext.getContentResolver().notifyChange(groupMessageUri, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Group counterpart of clearMessageNotifications, matching on groupid in group_messages.
     */
    public final void clearGroupNotifications(String groupId) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("notification", (short)0);
            writeDb.update("group_messages", cv, "groupid = ?", new String[] {String.valueOf(groupId)});
            appContext.getContentResolver().notifyChange(subscriberUri, null);
            appContext.getContentResolver().notifyChange(messageUri, null);
            appContext.getContentResolver().notifyChange(groupMessageUri, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a type 2 entry from "system" through createGroupMessageLog; only type 0 adds an
     * eligible row there, so none is added here. Logging the same callerId and text twice stores
     * one row, because of the duplicate check.
     */
    public final void logSystemGroupMessage(String callerId, String groupId, String message) {
        MessageEntry messageEntry = new MessageEntry();
        messageEntry.number = "system";
        messageEntry.groupId = groupId;
        messageEntry.type = 2;
        messageEntry.time = System.currentTimeMillis();
        messageEntry.content = message;
        messageEntry.callerId = callerId;
        messageEntry.status = 0;

        createGroupMessageLog(messageEntry);
    }

    /**
     * Joins the bodies of all parts of a multipart SMS and uses the first part's address and
     * timestamp, so an empty array throws before any try. A message already stored with the same
     * date, number and text is skipped.
     */
    public final void storeIncomingSms(SmsMessage[] messages, int notifType) {
        String number = messages[0].getOriginatingAddress();
        long time = messages[0].getTimestampMillis();
        StringBuffer sbMessage = new StringBuffer();
        for (SmsMessage sms : messages) {
            sbMessage.append(sms.getDisplayMessageBody());
        }
        Cursor c = null;
        try {
            // replaceAll("[+]", "") removes every "+" in the address, not just a leading one, and
            // a null address is stored as "Unknown Number" in both the check and the insert.
            c = readDb.query("messages", new String[]{"_id"}, "date = " + time + " and number = ? and messagecontent = ?", new String[]{number != null ? number.replaceAll("[+]", "") : "Unknown Number", sbMessage.toString()}, null, null, null);
            if (c.getCount() > 0) {
                // Returning inside the try still runs the finally block, so the cursor is closed.
                return;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        try {
            ContentValues cv = new ContentValues();
            if (number != null) {
                cv.put("number", number.replaceAll("[+]", ""));
            }
            else {
                cv.put("number", "Unknown Number");
            }

            cv.put("date", time);
            cv.put("notification", notifType);
            cv.put("messagecontent", sbMessage.toString());
            cv.put("messagetype", (short) 4);
            // callerid is built from the raw address, with any "+", plus the current milliseconds:
            // "+15550100" gives "+155501001000" at millisecond 1000, and a null address gives
            // "null1000".
            cv.put("callerid", number + System.currentTimeMillis());
            cv.put("deliverystatus", (short) 200);
            cv.put("received", System.currentTimeMillis());
            long rowid = writeDb.replace("messages", null, cv);
            Timber.d(String.valueOf(rowid));
            appContext.getContentResolver().notifyChange(messageUri, null);
            appContext.getContentResolver().notifyChange(subscriberUri, null);
            appContext.getContentResolver().notifyChange(groupMessageUri, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a comma-separated id list such as "3,7,9" and deletes each id on its own. Pieces are
     * not trimmed, so "3, 7" looks for " 7". Deletes are not wrapped in a transaction, so a
     * failure part-way keeps the earlier ones.
     */
    public final void deleteCallLogs(String ids) {
        List appId = Arrays.asList(ids.split(","));
        try {
            for (int i = 0; i < appId.size(); i++) {
                writeDb.delete("log", "_id = ?", new String[] {(String)appId.get(i)});
            }
            appContext.getContentResolver().notifyChange(callLogUri, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every one-to-one message for the number; group rows are not touched.
     */
    public final void deleteMessagesByNumber(String userNumber) {
        try {
            writeDb.delete("messages", "number = ?", new String[] {String.valueOf(userNumber)});
            appContext.getContentResolver().notifyChange(messageUri, null);
            appContext.getContentResolver().notifyChange(groupMessageUri, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes rows in messages only; group rows with the same callerid stay.
     */
    public final void deleteMessagesByCallerId(String calledId) {
        try {
            writeDb.delete("messages", "callerid = ?", new String[] {String.valueOf(calledId)});
            appContext.getContentResolver().notifyChange(messageUri, null);
            appContext.getContentResolver().notifyChange(groupMessageUri, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Notifies messageUri only, as updateGroupDeliveryStatus does.
     */
    public final void deleteGroupMessagesByCallerId(String callerId) {
        try {
            writeDb.delete("group_messages", "callerid = ?", new String[] {String.valueOf(callerId)});
            appContext.getContentResolver().notifyChange(messageUri, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void deleteGroupMessages(String groupId) {
        try {
            writeDb.delete("group_messages", "groupid = ?", new String[] {groupId});
            appContext.getContentResolver().notifyChange(messageUri, null);
            appContext.getContentResolver().notifyChange(groupMessageUri, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the number column of the first matching group row and splits it on ";", so "a;b;c"
     * yields three entries. Returns null when the query fails or the group has no row.
     */
    public final String[] getGroupNumbers(String groupid) {
        Cursor cursor;
        try {
            cursor = readDb.rawQuery("SELECT number FROM group_table where groupid = ?", new String[] {String.valueOf(groupid)});
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int numberColumn = 0;
            String number = cursor.getString(numberColumn);
            cursor.close();
            String[] numbers = number.split(";");
            return numbers;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Looks for a subscriber row that has the same device lookup key as the number and whose
     * stored number ends with the normalized input. Returns that stored number, or the normalized
     * input when there is none; "+8801711" gives "8801711" when no row matches.
     */
    public final String resolveSubscriberNumber(String _number) {
        String number = normalizeNumber(_number);
        final String lookupKey = ContactLookup.getLookupKey(appContext, number);
        String subscriberNumber = null;
        Cursor cursor = null;
        try {
            cursor = readDb.query("subscriber", new String[] {"_id", "number"}, "lookup_key = ? and number like ?", new String[] {String.valueOf(lookupKey), "%" + number}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                subscriberNumber = cursor.getString(cursor.getColumnIndex("number"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return (subscriberNumber == null) ? number : subscriberNumber;
    }

    /**
     * Stores a subscription as a type 3 message: packageId goes to number, validTill to date,
     * subtitle to callerid and packageName to messagecontent. getMessagesForNumber returns type 3
     * rows only when isIntegrateWithSms is true and leaves them out otherwise.
     */
    public final void insertSystemMessage(SubscriptionEntry subscriptionEntry) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("number", subscriptionEntry.packageId);
            cv.put("date", subscriptionEntry.validTill);
            cv.put("callerid", subscriptionEntry.subtitle);
            cv.put("notification", (short) 0);
            cv.put("messagecontent", subscriptionEntry.packageName);
            cv.put("messagetype", (short) 3);
            cv.put("deliverystatus", subscriptionEntry.status);
            cv.put("received", System.currentTimeMillis());
            long rowid = writeDb.insert("messages", null, cv);
            if (rowid > 0) {
                appContext.getContentResolver().notifyChange(conversationUri, null);
                appContext.getContentResolver().notifyChange(messageUri, null);
                appContext.getContentResolver().notifyChange(groupMessageUri, null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final synchronized void resetSubscriberPresence() {
        long startTime = System.currentTimeMillis();
        Timber.i("in resetSubscriber time:" + System.currentTimeMillis());
        try {
            ContentValues cv = new ContentValues();
            cv.put("presencestate", 4);

            // The "1=1" clause matches every row; 4 is also the presencestate given to the
            // placeholder rows in buildSubscriberList, so those sort together with reset
            // subscribers.
            int affectedAccountRows = writeDb.update("subscriber", cv, "1=1", null);
            Timber.i("resetSubscriber. Updated rows: " + affectedAccountRows + " time: " + (System.currentTimeMillis() - startTime));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates the wipe to the helper; no URI is notified afterwards.
     */
    public final void recreateTables() {
        try {
            dbHelper.clearAllTables(dbHelper.getReadableDatabase());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the contact loader service before the delete, and notifies no URI itself.
     */
    public final void deleteSubscriberLookup(String number) {
        appContext.startService(new Intent(appContext, CommonDataLoaderService.class));
        try {
            writeDb.delete("subscriber_lookup_table", "number = ?", new String[] {String.valueOf(number)});
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds " IN (?,?, ... )" with one placeholder per number and drops the trailing comma, so
     * two numbers give " IN (?,? )". numbers must be non-empty: with none, deleteCharAt removes
     * the opening parenthesis and rawQuery throws. GROUP BY keeps one row per processed_number.
     * The cursor comes back on its first row, or null when nothing matched.
     */
    public final Cursor getContactsByNumbers(String[] numbers) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" IN (");
        String[] args = new String[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            stringBuilder.append("?");
            stringBuilder.append(",");
            args[i] = String.valueOf(numbers[i]);
        }
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        stringBuilder.append(" )");
        String query = "SELECT * FROM contacts WHERE processed_number " + stringBuilder.toString() + " GROUP BY processed_number";
        Cursor c = readDb.rawQuery(query, args);
        if (c.moveToFirst()) {
            return c;
        } else {
            c.close();
            return null;
        }
    }

    /**
     * Goes through deleteSubscriberLookup first, which also starts the contact loader service,
     * then removes the subscriber row and notifies subscriberUri.
     */
    public final void deleteSubscriber(String number) {
        try {
            deleteSubscriberLookup(number);
            writeDb.delete("subscriber", "number = ?", new String[] {String.valueOf(number)});
            appContext.getContentResolver().notifyChange(subscriberUri, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks every subscriber and rewrites its _id, name and lookup key from the device contacts
     * one row at a time, notifying two URIs after each row. A failure on one row is printed and
     * the loop goes on to the next.
     */
    public final void refreshSubscriberNames() {
        Cursor c = getAllSubscribers();
        String number;
        String savedName;
        String currentName;
        if (c != null && c.moveToFirst()) {
            do {
                number = c.getString(c.getColumnIndex("number"));
                savedName = c.getString(c.getColumnIndex("name"));
                currentName = ContactLookup.getContactName(appContext, number);

                if (savedName != null) {
                    savedName.equalsIgnoreCase(currentName);
                }

                try {
                    ContentValues cv = new ContentValues();
                    long contactId = ContactLookup.getContactId(appContext, number);
                    cv.put("_id", contactId);
                    String contactName = ContactLookup.getContactName(appContext, number);

                    // A number with no device contact name gets an empty string, so name is never
                    // left null by this refresh.
                    if (contactName == null) {
                        contactName = "";
                    }

                    cv.put("name", contactName);
                    String lookupKey = ContactLookup.getLookupKey(appContext, number);
                    cv.put("lookup_key", lookupKey);

                    writeDb.update("subscriber", cv, "number = ?", new String[] {String.valueOf(number)});
                    appContext.getContentResolver().notifyChange(subscriberUri, null);
                    appContext.getContentResolver().notifyChange(groupMessageUri, null);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Deletes the single message matching both number and callerid, then notifies all three URIs.
     */
    public final void deleteFailedFile(String number, String callid) {
        try {
            writeDb.delete("messages", "number = ? and callerid = ?", new String[] {String.valueOf(number), String.valueOf(callid)});
            Timber.d("Deleted file entry for failed file for callid:" + callid);
            appContext.getContentResolver().notifyChange(subscriberUri, null);
            appContext.getContentResolver().notifyChange(messageUri, null);
            appContext.getContentResolver().notifyChange(groupMessageUri, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists media rows for one number: the five mime types shown, excluding deliverystatus 404 and
     * messagetype 4, oldest received first. content and type are aliases, and sms is always 0.
     * Returns null when the query fails.
     */
    public final Cursor getMediaMessages(String number) {
        Cursor cursor = null;
        try {
            String query = "SELECT _id , callerid, number, mime_type, received, date, messagecontent as content, messagetype as type, deliverystatus, 0 as sms, filepath FROM messages where number = ?"
                    + " and  ( mime_type ='Audio' or mime_type ='Video' or mime_type ='Image' or mime_type ='Document' or mime_type ='Link' ) and deliverystatus <> 404 and messagetype != 4 ORDER BY received";
            cursor = readDb.rawQuery(query, new String[] {String.valueOf(number)});
        }
        catch (Exception e) {
            e.printStackTrace();
            Timber.e(e.getMessage());
        }
        return cursor;
    }

    /**
     * Counts only rows with deliverystatus 200 or 3210, while getMediaMessages only excludes 404,
     * so a media row with status 100 is listed but not counted. The result is a String, "0" on
     * failure, and ORDER BY has no effect on the single count row.
     */
    public final String getMediaCount(String number) {
        long mediaCount = 0;
        try {
            String query = "SELECT  COUNT(*) FROM messages where number = ? and  ( mime_type ='Audio' or mime_type ='Video' or mime_type ='Image' or mime_type ='Document' or mime_type ='Link' )  "
                    + " and ( deliverystatus = 200 or deliverystatus = 3210) and messagetype != 4 ORDER BY received";
            Timber.d("Media count Query: " + query);
            mediaCount = DatabaseUtils.longForQuery(readDb, query, new String[] {String.valueOf(number)});
            Timber.d("Media count: " + mediaCount);
        }
        catch (Exception e) {
            e.printStackTrace();
            Timber.e(e.getMessage());
        }
        return String.valueOf(mediaCount);
    }

    /**
     * Group counterpart of getMediaMessages, filtered by groupid and returning groupid instead of
     * number and sms.
     */
    public final Cursor getGroupMediaMessages(String groupId) {
        Cursor cursor = null;
        try {
            String query = "SELECT _id , callerid, groupid, mime_type, received, date, messagecontent as content, messagetype as type, deliverystatus, filepath FROM group_messages where groupid = ?"
                    + " and  ( mime_type ='Audio' or mime_type ='Video' or mime_type ='Image' or mime_type ='Document' or mime_type ='Link' ) and deliverystatus <> 404 and messagetype != 4 ORDER BY received";
            cursor = readDb.rawQuery(query, new String[] {String.valueOf(groupId)});
        }
        catch (Exception e) {
            e.printStackTrace();
            Timber.e(e.getMessage());
        }
        return cursor;
    }

    /**
     * Uses the same filter as getGroupMediaMessages (anything but 404), so for groups the count
     * and the list agree, unlike getMediaCount.
     */
    public final String getGroupMediaCount(String groupId) {
        long mediaCount = 0;
        try {
            String query = "SELECT  COUNT(*) FROM group_messages where groupid = ? and  ( mime_type ='Audio' or mime_type ='Video' or mime_type ='Image' or mime_type ='Document' or mime_type ='Link' )  "
                    + " and deliverystatus <> 404 and  messagetype != 4 ORDER BY received";
            mediaCount = DatabaseUtils.longForQuery(readDb, query, new String[] {String.valueOf(groupId)});
        }
        catch (Exception e) {
            e.printStackTrace();
            Timber.e(e.getMessage());
        }
        return String.valueOf(mediaCount);
    }

    /**
     * Returns the subscribers among the given numbers, then one placeholder row for each number
     * with no subscriber row: id 1001, empty name, lookup_key set to the number and presencestate
     * 4. For numbers [a, b] with only a stored, the result is a's real row followed by a
     * placeholder for b. Placeholders keep input order and are not sorted with the real rows. An
     * empty array gives "IN ()", which SQLite accepts as an empty list, so nothing is returned.
     */
    public final Cursor buildSubscriberList(String[] numbers) {
        Cursor resultCursor = null;
        try {
            Cursor mainCursor = null;
            List<String> numberList = new ArrayList<>();
            String[] args = new String[numbers.length];
            StringBuilder whereString = new StringBuilder();
            whereString.append("(");
            for (int index = 0; index < numbers.length; index++) {
                numberList.add(numbers[index]);
                args[index] = String.valueOf(numbers[index]);
                if (index == 0) {
                    whereString.append("?");
                }
                else {
                    whereString.append(", ");
                    whereString.append("?");
                }
            }
            whereString.append(")");
            mainCursor = readDb.rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber WHERE number IN " + whereString.toString() + " ORDER BY presencestate ASC, name ASC", args);
            MatrixCursor extraCursor = new MatrixCursor(new String[] {"s_id", "_id", "number", "name", "lookup_key", "presencestate", "presencenote"});
            if (mainCursor != null) {
                if (mainCursor.moveToFirst()) {
                    do {
                        String mainNumber = mainCursor.getString(mainCursor.getColumnIndex("number"));
                        // List.remove drops one occurrence per matched row, so a number passed
                        // twice but stored once still gets one placeholder.
                        if (numberList.contains(mainNumber)) {
                            numberList.remove(mainNumber);
                        }
                    }
                    while (mainCursor.moveToNext());
                }
                for (String number : numberList) {
                    extraCursor.addRow(new Object[] {1001, 1001, number, "", number, 4, ""});
                }
                resultCursor = new MergeCursor(new Cursor[] {mainCursor, extraCursor});
            }
            else {
                for (String number : numberList) {
                    extraCursor.addRow(new Object[] {1001, 1001, number, "", number, 4, ""});
                }
                resultCursor = new MergeCursor(new Cursor[] {extraCursor});
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // getCount runs the query and fills the window now, on the calling thread, instead of at
        // the cursor's first use; the other readers that call getCount and drop the result do it
        // for the same effect.
        resultCursor.getCount();
        return resultCursor;
    }

    /**
     * Sorted by presencestate, then by name ignoring case; returns null when the query fails.
     */
    public final Cursor getAllSubscribers() {
        Cursor cursor = null;
        try {
            cursor = readDb.rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote, subscriberimagehash from subscriber ORDER BY presencestate ASC, name COLLATE NOCASE ASC", null);
        }
        catch (Exception e) {
            e.printStackTrace();
            return cursor;
        }
        if (cursor != null) {
            cursor.getCount();
        }
        return cursor;
    }

    /**
     * Complement of buildSubscriberList's query; an empty array gives "NOT IN ()", which matches
     * every row. Names sort case-sensitively here, so "Zeta" comes before "alpha", unlike
     * getAllSubscribers.
     */
    public final Cursor getSubscribersNotIn(String[] numbers) {
        Cursor c = null;
        try {
            String[] args = new String[numbers.length];
            StringBuilder align = new StringBuilder();
            align.append("(");
            for (int i = 0; i < numbers.length; i++) {
                args[i] = String.valueOf(numbers[i]);
                if (i == 0) {
                    align.append("?");
                }
                else {
                    align.append(", ");
                    align.append("?");
                }
            }
            align.append(")");

            c = readDb.rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber WHERE number NOT IN " + align.toString() + " ORDER BY presencestate ASC, name ASC", args);
        }
        catch (Exception e) {
            e.printStackTrace();
            return c;
        }
        if (c != null) {
            c.getCount();
        }
        return c;
    }

    /**
     * Exact match on processed_number, returning the first row's name or null. Nothing is caught,
     * so a query failure reaches the caller.
     */
    public final String getContactName(String number) {
        String contactName = null;
        String query = "SELECT name FROM contacts where processed_number = ?";
        Cursor c = readDb.rawQuery(query, new String[] {String.valueOf(number)});
        if (c.moveToFirst()) {
            contactName = c.getString(c.getColumnIndex("name"));
        }
        c.close();
        return contactName;
    }

    /**
     * Finds starred contacts whose name or processed_number contains the text, one row per
     * contact_id, sorted with Android's LOCALIZED collation. Returns a cursor on its first row, or
     * null when nothing matches. A "%" or "_" in the query also works as a wildcard.
     */
    public final Cursor searchFavourites(String query) {
        String whereQuery = " (name like ? OR processed_number like ? )";
        String q = "SELECT * FROM contacts where is_favourite=1 AND " + whereQuery + " group by contact_id " + " ORDER BY contacts.name COLLATE LOCALIZED ASC";
        Cursor c = readDb.rawQuery(q, new String[] {"%" + query + "%", "%" + query + "%"});
        if (c != null && c.moveToFirst()) {
            return c;
        }
        else {
            if (c != null) {
                c.close();
            }
            return null;
        }
    }

    public final String getLastCallNumber() {
        String number = "";
        Cursor c = null;
        try {
            // The orderBy argument carries "limit 1", so only the newest call by date is read; an
            // empty log gives "".
            c = readDb.query("log", new String[] { "number" }, null, null, null, null, "date desc limit 1");
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {
                    number = c.getString(0);
                }
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return number;
    }

    /**
     * Rows for the number with deliverystatus 200 and messagetype 1; returns null when the query
     * fails.
     */
    public final Cursor getDeliveredMessages(String userNumber) {
        Cursor cursor = null;
        try {
            String getDeliveryState = "SELECT * from messages WHERE number = ? AND deliverystatus=200 AND messagetype=1";
            cursor = readDb.rawQuery(getDeliveryState, new String[] {String.valueOf(userNumber)});
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public final Cursor getDeliveredGroupMessages(String groupId) {
        Cursor cursor = null;
        try {
            String getDeliveryState = "SELECT * from group_messages WHERE groupid = ? AND deliverystatus=200 AND messagetype=1";
            cursor = readDb.rawQuery(getDeliveryState, new String[] {String.valueOf(groupId)});
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Asks dbHelper for the database on each call instead of using readDb, and returns type 1
     * group rows still marked is_decrypted 0.
     */
    public final Cursor getUndecryptedGroupMessages(String groupId) {
        Cursor cursor = null;
        try {
            String getDeliveryState = "SELECT * from group_messages WHERE groupid = ? AND is_decrypted=0 AND messagetype=1";
            cursor = dbHelper.getReadableDatabase().rawQuery(getDeliveryState, new String[] {String.valueOf(groupId)});
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Answers the flag only when exactly one group row matches; no row or several rows both give
     * 0.
     */
    public final int getGroupEncryption(String gid) {
        int isEncryptionOn = 0;
        Cursor c = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            c = db.query("group_table", null, "groupid=?", new String[] {String.valueOf(gid)}, null, null, null);
            if (c != null && c.getCount() == 1) {
                if (c.moveToFirst()) {
                    isEncryptionOn = c.getInt(c.getColumnIndex("is_encrypted_group"));
                    return isEncryptionOn;
                }
                return isEncryptionOn;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return isEncryptionOn;
    }

    public final boolean hasGroupKeys(String gid) {
        boolean hasKeys = false;
        Cursor c = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // All three key columns must be non-empty; a NULL column also fails, because NULL !=
            // '' is not true in SQL.
            c = db.query("group_table", null, "groupid=? AND buddy_public_key != '' AND buddy_seed != '' AND group_private_key != ''", new String[] {String.valueOf(gid)}, null, null, null);
            if (c != null && c.getCount() > 0) {
                hasKeys = true;
                return hasKeys;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return hasKeys;
    }

    /**
     * Copies the keys of the first complete group row into a ParsedResponse: buddy_public_key goes
     * to nonce, buddy_seed to userName and group_private_key to privateKey. With no complete row
     * the object comes back with its fields unset rather than null.
     */
    public final ParsedResponse getGroupKeys(String gid) {
        ParsedResponse pr = new ParsedResponse();
        Cursor c = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            c = db.query("group_table", null, "groupid=? AND buddy_public_key != '' AND buddy_seed != '' AND group_private_key != ''", new String[] {String.valueOf(gid)}, null, null, null);
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {
                    pr.nonce = c.getString(c.getColumnIndex("buddy_public_key"));
                    pr.userName = c.getString(c.getColumnIndex("buddy_seed"));
                    pr.privateKey = c.getString(c.getColumnIndex("group_private_key"));
                    return pr;
                }
                return pr;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return pr;
    }

    /**
     * Like getGroupKeys, but for one subscriber and with only public key and seed; privateKey is
     * left unset.
     */
    public final ParsedResponse getSubscriberKeys(String number) {
        ParsedResponse pr = new ParsedResponse();
        Cursor c = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            c = db.query("subscriber", null, "number=? AND buddy_public_key != '' AND buddy_seed != ''", new String[] {String.valueOf(number)}, null, null, null);
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {
                    pr.nonce = c.getString(c.getColumnIndex("buddy_public_key"));
                    pr.userName = c.getString(c.getColumnIndex("buddy_seed"));
                    return pr;
                }
                return pr;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return pr;
    }

    /**
     * Matches log.cdrId, which insertCallLog fills from ChatMetadata.number; "==" is SQLite
     * equality, and the writable database is used for this read.
     */
    public final boolean hasCdrLog(String cdrId) {
        Cursor c = null;

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            c = db.rawQuery("select * from log where cdrId == ?", new String[] {String.valueOf(cdrId)});
            if (c != null && c.getCount() > 0) {
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return false;
    }

    /**
     * Sets member to 0; in the writers shown, createGroup is the only one that sets it to 1, and
     * getGroupMemberCount returns this column.
     */
    public final void setGroupInactive(String groupId) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("groupid", groupId);
            cv.put("member", 0);
            writeDb.update("group_table", cv, "groupid = ?", new String[] {groupId});

            appContext.getContentResolver().notifyChange(messageUri, null);
            appContext.getContentResolver().notifyChange(groupMessageUri, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the groupname of the first matching row, or null when the group has no row.
     */
    public final String getGroupName(String groupId) {
        String groupName = null;
        Cursor cursor = null;
        int count = 0;
        try {
            String query = "SELECT groupname FROM group_table where groupid = ?";
            cursor = readDb.rawQuery(query, new String[] {String.valueOf(groupId)});
            if (cursor != null) {
                count = cursor.getCount();
            }
            cursor.moveToFirst();
            if (count > 0) {
                groupName = cursor.getString(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            cursor.close();
        }
        return groupName;
    }

    /**
     * Returns 0 when there is no row; otherwise the is_broadcast_group value createGroup derived
     * from "multicast=1" in the name.
     */
    public final int getBroadcastGroupFlag(String groupId) {
        int flag = 0;
        Cursor cursor = null;
        try {
            String query = "SELECT is_broadcast_group FROM group_table where groupid = ?";
            cursor = readDb.rawQuery(query, new String[] {String.valueOf(groupId)});
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null && cursor.moveToFirst()) {
            flag = cursor.getInt(0);
        }
        cursor.close();
        return flag;
    }

    /**
     * Returns the member column of the first matching row, or 0 when there is none.
     */
    public final int getGroupMemberCount(String groupId) {
        int count = 0;
        Cursor cursor = null;
        int memberCount = 0;
        try {
            String query = "SELECT member FROM group_table where groupid = ?";
            cursor = readDb.rawQuery(query, new String[] {String.valueOf(groupId)});
            if (cursor != null) {
                count = cursor.getCount();
            }
            cursor.moveToFirst();
            if (count > 0) {
                memberCount = cursor.getInt(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            cursor.close();
        }
        return memberCount;
    }

    /**
     * Each GROUP BY without an aggregate picks the notification value of one row per number or
     * group, and the outer SUM adds those, so a conversation counts one row's value, not all its
     * unread rows. Type 4 rows are included only when the integratewithsms preference is on. The
     * result is text such as "3", or null when both tables are empty because SUM over no rows is
     * NULL.
     */
    public final String getUnseenMessageCount() {
        Cursor cursor = null;
        String unseenMessageCount = null;
        try {
            String unseenQuery;
            if (appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getBoolean("integratewithsms", false)) {
                unseenQuery = "SELECT SUM(notification) as unseen_message_count FROM( SELECT notification FROM messages  GROUP BY number  UNION ALL SELECT notification FROM group_messages GROUP BY groupid)";
            }
            else {
                unseenQuery = "SELECT SUM(notification) as unseen_message_count FROM( SELECT notification FROM messages where messagetype != 4 GROUP BY number  UNION ALL SELECT notification FROM group_messages GROUP BY groupid)";
            }
            cursor = readDb.rawQuery(unseenQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                unseenMessageCount = cursor.getString(cursor.getColumnIndex("unseen_message_count"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return unseenMessageCount;
    }

    /**
     * Copies the first row with this callerid, including groupid_for_multicast_map but not
     * filePath; returns null when messages has no such row and does not look in group_messages.
     */
    public final MessageEntry getMessageDetails(String callId) {
        MessageEntry messages = null;
        try {
            Cursor cursor = readDb.query("messages", null, "callerid = ?", new String[] {callId}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    messages = new MessageEntry();
                    messages.callerId = callId;
                    messages.deliveryStatus = cursor.getShort(cursor.getColumnIndex("deliverystatus"));
                    messages.type = cursor.getShort(cursor.getColumnIndex("messagetype"));
                    messages.content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                    messages.time = cursor.getLong(cursor.getColumnIndex("date"));
                    messages.groupIdForMulticastMap = cursor.getString(cursor.getColumnIndex("groupid_for_multicast_map"));
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return messages;
    }

    /**
     * Looks in messages first and falls back to group_messages only when no one-to-one row exists;
     * returns null when neither table has the callerid.
     */
    public final MessageEntry getMessageByCallerId(String callId) {
        MessageEntry messages = null;
        try {
            Cursor cursor = readDb.query("messages", null, "callerid = ?", new String[] {callId}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    messages = new MessageEntry();
                    messages.callerId = callId;
                    messages.deliveryStatus = cursor.getShort(cursor.getColumnIndex("deliverystatus"));
                    messages.type = cursor.getShort(cursor.getColumnIndex("messagetype"));
                    messages.content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                    messages.filePath = cursor.getString(cursor.getColumnIndex("filepath"));
                    messages.time = cursor.getLong(cursor.getColumnIndex("date"));
                }
                cursor.close();
            }
            else {
                if (cursor != null) {
                    cursor.close();
                }
                cursor = readDb.query("group_messages", null, "callerid = ?", new String[] {callId}, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        messages = new MessageEntry();
                        messages.callerId = callId;
                        messages.deliveryStatus = cursor.getShort(cursor.getColumnIndex("deliverystatus"));
                        messages.type = cursor.getShort(cursor.getColumnIndex("messagetype"));
                        messages.content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                        messages.filePath = cursor.getString(cursor.getColumnIndex("filepath"));
                        messages.time = cursor.getLong(cursor.getColumnIndex("date"));
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return messages;
    }

    /**
     * Finds subscribers whose number or name contains the text, sorted like getAllSubscribers.
     */
    public final Cursor searchSubscribers(String align) {
        Cursor c = null;
        try {
            c = readDb.rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote, subscriberimagehash from subscriber " + "where subscriber.number like ? OR subscriber.name like ?" + " ORDER BY presencestate ASC, name COLLATE NOCASE ASC",
                    new String[] {"%" + align + "%", "%" + align + "%"});
        }
        catch (Exception e) {
            e.printStackTrace();
            return c;
        }
        if (c != null) {
            c.getCount();
        }
        return c;
    }

    /**
     * Builds the conversation list: one row per number from non-broadcast one-to-one messages,
     * with the name from contacts deduplicated by processed_number, united with one row per group.
     * Groups flagged broadcast that the user did not create are left out. Type 4 messages appear
     * only when the integratewithsms preference is on. unread_count sums notification over all
     * rows of a conversation, unlike getUnseenMessageCount. Newest date comes first.
     */
    public final Cursor getCombinedMessageLogs() {
        Cursor cursor = null;
        try {
            String messageLogsQuery =
                    "SELECT Max(m._id) as _id, null as groupid, m.number as number, mime_type, is_broadcast_message, messagecontent, callerid, messagetype, deliverystatus, Max(date) as date, SUM(notification) as unread_count, COUNT(messagecontent) as message_count, c.name as name" + " "
                            + " FROM messages m LEFT JOIN " +
                            "(SELECT * FROM contacts a GROUP BY a.processed_number)" + " c ON (m.number = c.processed_number ) " +
                            (appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getBoolean("integratewithsms", false) ? "where" : "where messagetype != 4 and") + " m.is_broadcast_message = 0" + " GROUP BY m.number " +
                            " HAVING m.date = max(m.date) " +
                            " UNION " +
                            " SELECT Max(_id) as _id, gm.groupid as groupid, gm.number as number, mime_type, 0 as is_broadcast_message, messagecontent, callerid, messagetype, deliverystatus, Max(date) as date, SUM(notification) as unread_count, COUNT(messagecontent) as message_count, g.groupname as name" + " " +
                            " FROM group_messages gm, group_table g WHERE gm.groupid=g.groupid " + " AND ( NOT (g.is_broadcast_group = 1 AND g.creator = 0))" + " GROUP BY gm.groupid" +
                            " HAVING gm.date = max(gm.date)" + " ORDER BY date DESC";

            Timber.d("getCombinedMessageLogs: Query: " + messageLogsQuery);
            // When the database is closed no query runs and the method returns null.
            if (readDb.isOpen()) {
                cursor = readDb.rawQuery(messageLogsQuery, null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The last row's date is the oldest conversation date, and it is saved synchronously
            // with commit. The cursor is returned positioned on that last row, so callers must
            // move it before reading from the start.
            if ((cursor != null) && (cursor.isClosed() == false)) {
                Timber.v("Combined messages count: " + cursor.getCount());
                if (cursor.moveToLast()) {
                    int column = cursor.getColumnIndex("date");
                    long lastMessageDate = cursor.getLong(column);
                    appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putLong("MAIN_HISTORY_OLDEST_TIMESTAMP", lastMessageDate).commit();
                }
            }
        }

        return cursor;
    }

    /**
     * Matches the same "%text%" pattern against number, content and contact name for messages, and
     * against number, content and group name for groups, which is why six identical arguments are
     * bound. Unlike getCombinedMessageLogs, broadcast one-to-one rows are not filtered and the
     * result is not ordered.
     */
    public final Cursor searchMessagesAndGroups(String query) {
        Cursor cursor = null;
        try {
            String pattern = "%" + query + "%";
            String messageQuery =
                    "SELECT Max(m._id) as _id, null as groupid," +
                    "m.callerid as callerid, m.number as number," +
                    "mime_type, messagecontent, messagetype, deliverystatus, Max(m.date) as date," +
                    " SUM(m.notification) as unread_count, COUNT(m.messagecontent) as message_count, " +
                    "c.name as name , is_broadcast_message" + " FROM  messages m" + " LEFT JOIN " + "(SELECT * FROM contacts a GROUP BY a.processed_number)" + " c on m.number=c.processed_number" + " WHERE (m.number like ?" +
                            " OR m.messagecontent like ?" + " OR c.name like ?)" +
                            (appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getBoolean("integratewithsms", false) ? "" : " and messagetype != 4") +
                            " " + "GROUP BY m.number " + "HAVING m.date = max(m.date)" + " UNION " +
                            "SELECT Max(gm._id) as _id, gm.groupid as groupid," + "gm.callerid as callerid, gm.number as number ," + "mime_type, messagecontent, messagetype, deliverystatus, Max(gm.date) as date," +
                            " SUM(gm.notification) as unread_count, COUNT(gm.messagecontent) as message_count, " + "gt.groupname as name , 0 as is_broadcast_message" + " FROM group_messages gm LEFT JOIN group_table gt on gm.groupid=gt.groupid" + " WHERE (gm.number like ?" +
                            " OR gm.messagecontent like ?" + " OR gt.groupname like ?)" + " AND ( NOT (gt.is_broadcast_group = 1 AND gt.creator = 0))" +
                            "  GROUP BY gm.groupid " + "HAVING gm.date = max(gm.date)";
            Timber.i("SearchImsSmsAndGroupMessages query: " + messageQuery);
            cursor = readDb.rawQuery(messageQuery, new String[] {pattern, pattern, pattern, pattern, pattern, pattern});
        }
        catch (Exception e) {
            e.printStackTrace();
            return cursor;
        }
        if (cursor != null) {
            cursor.getCount();
        }
        return cursor;
    }

    public final Cursor getGroupMessages(String groupId, int number) {
        Cursor c = null;
        try {
            // Takes the newest number rows by date and reorders them by received, oldest first;
            // number 50 keeps the latest 50. number is joined into the SQL as an int, and a
            // negative value removes the limit in SQLite.
            c = readDb.rawQuery("select * from (select * from group_messages where groupid = ? order by date desc limit " + number + ") as t order by received asc", new String[] {String.valueOf(groupId)});
        }
        catch (Exception e) {
            e.printStackTrace();
            return c;
        }
        if (c == null) {
            return c;
        }
        c.getCount();
        // The date of the first returned row is saved as USER_HISTORY_OLDEST_TIMESTAMP, leaving
        // the cursor on its first row.
        if (c.moveToFirst()) {
            appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putLong("USER_HISTORY_OLDEST_TIMESTAMP", c.getLong(c.getColumnIndex("date"))).commit();
        }
        return c;
    }

    /**
     * Three variants: with isIntegrateWithSms, only type 3 rows and is_broadcast_message fixed to
     * 0; otherwise everything except type 3 when the preference is on, or everything except types
     * 3 and 4 when it is off. Rows come oldest received first, and the first row's date is saved
     * as USER_HISTORY_OLDEST_TIMESTAMP, leaving the cursor on its first row.
     */
    public final Cursor getMessagesForNumber(String number, boolean isIntegrateWithSms) {
        Cursor c = null;
        try {
            String whereQuery;
            if (isIntegrateWithSms) {
                whereQuery = "SELECT _id , callerid, ocid, qcid, quote_from_user, quote_preview_content, quote_file_path, number, mime_type, received, date, messagecontent as content, messagetype as type, deliverystatus, 0 as sms, filepath, editcount, 0 as is_broadcast_message FROM messages where number = ?"
                        + " and messagetype == 3 ORDER BY received";
            }
            else {
                if (appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getBoolean("integratewithsms", false)) {
                    whereQuery = "SELECT _id , callerid, ocid, qcid, quote_from_user, quote_preview_content, quote_file_path, number, mime_type, received, date, messagecontent as content, messagetype as type, deliverystatus, 0 as sms, filepath, editcount,  is_broadcast_message FROM messages where number = ?" + " and messagetype != 3 ORDER BY received";
                }
                else {
                    whereQuery = "SELECT _id , callerid, ocid, qcid, quote_from_user, quote_preview_content, quote_file_path, number, mime_type, received, date, messagecontent as content, messagetype as type, deliverystatus, 0 as sms, filepath, editcount, is_broadcast_message FROM messages where number = ?"
                            + " and (messagetype != 4 and messagetype != 3)  " + " ORDER BY received";
                }
            }
            c = readDb.rawQuery(whereQuery, new String[] {String.valueOf(number)});
            AppLog.logCursor(c);
        }
        catch (Exception e) {
            e.printStackTrace();
            Timber.e(e.getMessage());
        }

        if(c != null && c.moveToFirst()) {
            appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putLong("USER_HISTORY_OLDEST_TIMESTAMP", c.getLong(c.getColumnIndex("date"))) .commit();
        }

        AppLog.logCursor(c);
        return c;
    }

    /**
     * Joins each call log row to contacts by raw or processed number and to subscriber the same
     * way, then keeps rows whose contact name or number contains the text. subscribed_number is
     * non-null only when a subscriber matched. GROUP BY temp._id folds the duplicates that several
     * matching contacts or subscribers produce, and the newest call comes first.
     */
    public final Cursor searchCallLogs(String query) {
        Cursor cursor = null;
        try {
            String queryWithPart = "SELECT * from (" + "SELECT l._id as _id, l.number as number, l.type as type, l.call_type as call_type, is_video_call, call_rate, " + "l.date as date, l.duration as duration, c.name as name, c.photo_uri as photo_uri, " +
                    "s.number as subscribed_number, c.lookup_key as lookup_key " + " FROM log l " + "LEFT JOIN contacts c ON (l.number = c.processed_number OR l.processed_number=c.processed_number) " +
                    "LEFT JOIN subscriber s ON s.number = l.number OR s.number = l.processed_number) temp " + "WHERE temp.name LIKE ?" + " OR temp.number LIKE ?" + " GROUP BY temp._id " +
                    "ORDER BY temp.date desc ";
            cursor = readDb.rawQuery(queryWithPart, new String[] {"%" + query + "%", "%" + query + "%"});
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.getCount();
            }
        }
        return cursor;
    }
}
