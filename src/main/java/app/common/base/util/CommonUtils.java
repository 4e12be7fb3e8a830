/*
 * Reads one group_table row from the message database by id, and keeps a static current group that
 * any caller can set and read.
 */
package app.common.base.util;

import android.content.Context;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.model.Group;

import messaging.MessageDatabase;

/** The group a chat screen works on. */
public final class CommonUtils {
    public static Group currentGroup;

    /** The group_table row of this id, or null. */
    public static Group getGroup(Context context, String groupId) {
        // The id is bound as a query argument, and try-with-resources closes the cursor on each
        // return path.
        try (Cursor c = MessageDatabase.getInstance(context).readDb.rawQuery(
                "SELECT groupid, groupname, number, group_type FROM group_table WHERE groupid = ?", new String[]{groupId})) {
            // Only the first row is read when several rows share the id.
            if (!c.moveToFirst()) return null;
            Group group = new Group();
            group.groupId = c.getString(0);
            group.name = c.getString(1);
            group.number = c.getString(2);
            group.groupType = c.getInt(3);
            return group;
        }
    }

    public static void setCurrentGroup(Context context, Group group) {
        currentGroup = group;
    }
}
