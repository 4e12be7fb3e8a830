/*
 * Titles the screen with the group's name and lists the group's member numbers, both read from the
 * message database by the GROUP_ID extra.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import messaging.MessageDatabase;

/** A group's name (the title) and its members' numbers, from group_table; extra GROUP_ID. */
public class GroupDetailsActivity extends BaseActivity {

    public ListView memberList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_details);
        String groupId = getIntent().getStringExtra("GROUP_ID");
        MessageDatabase db = MessageDatabase.getInstance(this);
        String groupName = db.getGroupName(groupId);
        // The multicast=1 marker is removed from the stored name, e.g. "Team multicast=1" shows as
        // "Team", and a missing name gives an empty title.
        setTitle(groupName == null ? "" : groupName.replace("multicast=1", "").trim());

        List<String> members = new ArrayList<>();
        String[] numbers = db.getGroupNumbers(groupId);
        // A missing number array gives an empty list, and empty strings in the array are skipped,
        // so no blank rows appear.
        if (numbers != null) {
            for (String number : numbers) {
                if (!number.isEmpty()) members.add(number);
            }
        }
        memberList = findViewById(R.id.memberList);
        // Each number is shown unchanged in a one-line platform row.
        memberList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, members));
    }
}
