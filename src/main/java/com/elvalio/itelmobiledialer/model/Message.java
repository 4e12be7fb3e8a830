/*
 * Copies one stored message row from a Cursor into public fields: its content, file path, time,
 * delivery status, type, group and call ids, edit flag, number and any quoted message. Every
 * column is read by name from the cursor's current row, so the cursor must sit on a row that has
 * them all.
 */
package com.elvalio.itelmobiledialer.model;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.util.MimeTypeResolver;

public class Message {
    public String phoneNumber;
    public String content;
    public String filePath;
    public long time;
    public int status;
    public int type;
    public String groupId;
    public String callId;
    public MimeType mimeType;
    public boolean isEdited;
    public String ocid;
    public String qcid;
    public String quoteFromUser;
    public String quoteData;
    public String quoteFilePath;

    public Message(Cursor cursor){
        this.content = cursor.getString( cursor.getColumnIndex( "content" ) );
        this.filePath = cursor.getString( cursor.getColumnIndex( "filepath" ) );
        this.time = cursor.getLong( cursor.getColumnIndex( "date" ) );
        this.status = cursor.getInt( cursor.getColumnIndex( "deliverystatus" ) );
        this.type = cursor.getInt( cursor.getColumnIndex( "messagetype" ) );
        this.groupId = cursor.getString( cursor.getColumnIndex( "groupid" ) );
        // callId is read from the callerid column.
        this.callId = cursor.getString( cursor.getColumnIndex( "callerid" ) );
        // The stored mime_type name is turned into a MimeType by MimeTypeResolver.
        this.mimeType = MimeTypeResolver.fromMimeType( cursor.getString( cursor.getColumnIndex( "mime_type" ) ) );
        // isEdited turns the edit count into a flag: a count of 2 gives true, and 0 gives false,
        // as would a negative count.
        this.isEdited = cursor.getInt( cursor.getColumnIndex( "editcount" ) ) > 0;
        this.phoneNumber = cursor.getString( cursor.getColumnIndex( "number" ) );
        this.ocid = cursor.getString( cursor.getColumnIndex( "ocid" ) );
        this.qcid = cursor.getString( cursor.getColumnIndex( "qcid" ) );
        this.quoteFromUser = cursor.getString( cursor.getColumnIndex( "quote_from_user" ) );
        // quoteData takes the quote_preview_content column, not a column named after the field.
        this.quoteData = cursor.getString( cursor.getColumnIndex( "quote_preview_content" ) );
        this.quoteFilePath = cursor.getString( cursor.getColumnIndex( "quote_file_path" ) );
    }

    /**
     * Puts a newline after each value, so every field after the first starts on its own line with
     * a leading comma.
     */
    @Override
    public final String toString() {
        return "model.Message{" +
                "phoneNumber=" + phoneNumber + '\n' +
                ", content=" + content + '\n' +
                ", filePath=" + filePath + '\n' +
                ", time=" + time + '\n' +
                ", status=" + status + '\n' +
                ", type=" + type + '\n' +
                ", groupId=" + groupId + '\n' +
                ", callId=" + callId + '\n' +
                ", mimeType=" + mimeType + '\n' +
                ", isEdited=" + isEdited + '\n' +
                ", ocid=" + ocid + '\n' +
                ", qcid=" + qcid + '\n' +
                ", quoteFromUser=" + quoteFromUser + '\n' +
                ", quoteData=" + quoteData + '\n' +
                ", quoteFilePath=" + quoteFilePath + '\n' +
                '}';
    }
}
