package repository;

import android.content.ContentValues;

import com.elvalio.itelmobiledialer.util.AppConfig;

import messaging.MessageDatabase;

/**
 * The chat history kept per number or group.
 */
public final class ChatRepository {

    /** Marks the chat's history as read up to now, so a history sync does not bring back older messages. */
    public static void clearChatHistory(String id) {
        ContentValues values = new ContentValues();
        values.put("number", id);
        values.put("time", System.currentTimeMillis());
        MessageDatabase.getInstance(AppConfig.getInstance().context).writeDb.replace("message_history_time_table", null, values);
    }
}
