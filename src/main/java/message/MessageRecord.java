/*
 * Builds a message value from the current row of a database cursor. It keeps the content, file
 * path, date and a MIME type resolved from the row's text column.
 */
package message;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.util.MimeTypeResolver;

public final class MessageRecord {

    public String content;

    public MimeType mimeType;

    public long date;

    public String filePath;

    public double weight;

    /**
     * The cursor must already be positioned on a row, because the constructor reads the columns
     * without moving it.
     */
    public MessageRecord(Cursor cursor) {

        content = cursor.getString(cursor
                .getColumnIndex("content"));
        filePath = cursor.getString(cursor
                .getColumnIndex("filepath"));

        date = cursor.getLong(cursor
                .getColumnIndex("date"));

        // These columns are read but not kept
        cursor.getInt(cursor.getColumnIndex("deliverystatus"));
        cursor.getInt(cursor.getColumnIndex("type"));
        cursor.getString(cursor.getColumnIndex("callerid"));
        mimeType = MimeTypeResolver.getMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));

    }

}
