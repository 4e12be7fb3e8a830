/*
 * Counts a group's members from the message database, leaving out empty entries and this user's
 * own username.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;

import app.prefs.UserPrefs;
import messaging.MessageDatabase;

/**
 * Facts about a group read from group_table.
 */
public final class GroupInfo {

    /** Members other than this user. */
    public int memberCountButMe;

    /**
     * For example, the numbers "", the user's own name, A and B give a count of 2, and a null
     * array gives 0.
     */
    public static GroupInfo get(Context context, String groupId) {
        GroupInfo info = new GroupInfo();
        String[] numbers = MessageDatabase.getInstance(context).getGroupNumbers(groupId);
        if (numbers != null) {
            for (String number : numbers) {
                if (!number.isEmpty() && !number.equals(UserPrefs.getUsername())) info.memberCountButMe++;
            }
        }
        return info;
    }
}
