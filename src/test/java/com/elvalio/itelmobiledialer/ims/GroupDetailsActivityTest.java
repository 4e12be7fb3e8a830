/*
 * Checks that a group stored straight into the message database opens in the details screen with
 * its name as the title and its members in the list. The test first signs in user 100 so that the
 * database can be opened. It then creates group g1 and sets its member string. Last, it builds the
 * activity from an intent that carries only the group id.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;

import com.elvalio.itelmobiledialer.util.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.UserPrefs;
import messaging.MessageDatabase;

/** A new group's details, opened as the call screen's contact picker opens them, show its name and members. */
@RunWith(RobolectricTestRunner.class)
public class GroupDetailsActivityTest {

    @Test
    public void showsTheGroupsNameAndMembers() {
        Application app = RuntimeEnvironment.getApplication();
        // The user name and password are stored before initUserData, so the user data set up for
        // the app belongs to user 100.
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(app);
        // the group as the switch's group-add message stores it
        MessageDatabase db = MessageDatabase.getInstance(app);
        db.createGroup("g1", "Team", "", "200", 0, "", 0);
        // The members are kept as one semicolon-joined string, "100;200", which replaces whatever
        // createGroup stored for g1.
        db.updateGroupNumber("g1", "100;200");

        // The screen finds the group through the GROUP_ID extra alone. A new-task flag is set on
        // the intent.
        Intent intent = new Intent(app, GroupDetailsActivity.class).putExtra("GROUP_ID", "g1").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GroupDetailsActivity details = Robolectric.buildActivity(GroupDetailsActivity.class, intent).setup().get();
        assertEquals("Team", details.getTitle().toString());
        ListAdapter members = details.memberList.getAdapter();
        // Both numbers of "100;200" are expected in stored order, so position 1 holds "200", the
        // member other than the signed-in user.
        assertEquals(2, members.getCount());
        assertEquals("200", members.getItem(1));
    }
}
