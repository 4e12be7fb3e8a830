/*
 * Shows a contact list and a hidden transfer dial pad while a call is in progress, so the user can
 * pick a contact from the list or enter a number on the keypad. onCreate reads intent extras to
 * decide whether a member is being added to an existing group. That choice sets the toolbar title
 * and whether the current member numbers are passed to the list fragment. The floating button
 * reveals the dial pad, and back or the toolbar home button hides it again before leaving. A local
 * broadcast receiver opens group details when a group-created message arrives; it is registered in
 * onCreate and unregistered in onPause, which also finishes the activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import broadcast.LocalBroadcaster;

import com.babilonm.app.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvalio.itelmobiledialer.ims.GroupDetailsActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import app.dialer.listeners.TransferDialPadFragment;

public class ContactPickerInCallProgressingActivity extends BaseActivity {

    public CallTransferringContactSelectionFragment contactSelectionFragment;
    public TransferDialPadFragment keypadFragment;
    public FloatingActionButton fab;
    /**
     * Set to true only when the intent carries EXISTING_GROUP_MEMBER_NUMBERS; it picks the toolbar
     * title and whether exclusion numbers go to the list fragment.
     */
    public boolean hasExistingGroup = false;

    /**
     * Stays null unless the EXISTING_GROUP_MEMBER_NUMBERS extra is present.
     */
    public String[] existingGroupMemberNumbers;

    /**
     * Empty until a group-created broadcast supplies an id.
     */
    public String groupId = "";

    @Override
    public final void onBackPressed() {
        // Back first closes an open dial pad and shows the floating button again; only when the
        // pad is not visible does the activity leave.
        if (findViewById(R.id.dialPadHolder).getVisibility() != View.VISIBLE) {
            super.onBackPressed();
            finish();
        } else {
            findViewById(R.id.dialPadHolder).setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_progressing_contact_picker_new);

        LocalBroadcaster.getInstance(getApplicationContext())
                .registerReceiver(groupCreatedReceiver, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));

        if (getIntent().hasExtra("EXISTING_GROUP_MEMBER_NUMBERS")) {
            existingGroupMemberNumbers = getIntent().getStringArrayExtra("EXISTING_GROUP_MEMBER_NUMBERS");
            hasExistingGroup = true;
        }

        boolean isSingleChat = getIntent().getBooleanExtra("KEY_IS_SINGLE_CHAT", false);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
            if (hasExistingGroup == true) {
                getSupportActionBar().setTitle("Add a Member");
            } else {
                getSupportActionBar().setTitle(R.string.call_redirect);
            }

        }      //toolbar from AppCompat


        fab = findViewById(R.id.fab);

        // a single shared fragment instance is reused and given new arguments
        if (hasExistingGroup == true) {
            CallTransferringContactSelectionFragment.ContactType type = CallTransferringContactSelectionFragment.ContactType.ALL;
            // A fresh fragment is made when there is no shared instance or the shared one is
            // already added to a host, because an added fragment cannot be added again or take new
            // arguments; otherwise the detached instance is reused.
            if (CallTransferringContactSelectionFragment.instance == null || CallTransferringContactSelectionFragment.instance.isAdded()) {
                CallTransferringContactSelectionFragment.instance = new CallTransferringContactSelectionFragment();
            }
            Bundle arguments = new Bundle();
            arguments.putSerializable("KEY_CONTACT_TYPE", type);
            // Current group members are handed over under KEY_EXCEPTION_CONTACTS; the non-group
            // branch below omits this key.
            arguments.putStringArray("KEY_EXCEPTION_CONTACTS", existingGroupMemberNumbers);
            CallTransferringContactSelectionFragment.instance.setArguments(arguments);
            contactSelectionFragment = CallTransferringContactSelectionFragment.instance;
        } else {
            CallTransferringContactSelectionFragment.ContactType type = CallTransferringContactSelectionFragment.ContactType.ALL;
            if (CallTransferringContactSelectionFragment.instance == null || CallTransferringContactSelectionFragment.instance.isAdded()) {
                CallTransferringContactSelectionFragment.instance = new CallTransferringContactSelectionFragment();
            }
            Bundle arguments = new Bundle();
            arguments.putSerializable("KEY_CONTACT_TYPE", type);
            CallTransferringContactSelectionFragment.instance.setArguments(arguments);
            contactSelectionFragment = CallTransferringContactSelectionFragment.instance;
        }

        // The dial pad fragment is added in its own transaction, and its holder is hidden straight
        // away so only the list shows at first.
        getSupportFragmentManager().beginTransaction().add(R.id.contactListHolder, contactSelectionFragment, "ContactsForInviteFriendsFragmentTag").commit();
        keypadFragment = new TransferDialPadFragment();

        getSupportFragmentManager().beginTransaction().add(R.id.dialPadHolder, keypadFragment, "KeyPadFragmentTag").commit();
        findViewById(R.id.dialPadHolder).setVisibility(View.GONE);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Showing the pad hides the button; onBackPressed reverses both changes.
                findViewById(R.id.dialPadHolder).setVisibility(View.VISIBLE);
                fab.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow goes through onBackPressed, so it also closes an open dial
                // pad before leaving.
                onBackPressed();
                return true;

            default:
                // Returning false leaves any other menu item to default handling.
                return false;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        LocalBroadcaster.getInstance(getApplicationContext()).unregisterReceiver(groupCreatedReceiver);
        // Finishing here ends the picker as soon as it leaves the foreground, so it never resumes
        // with stale fragments.
        finish();
    }



    public BroadcastReceiver groupCreatedReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            BaseBundle extra = intent.getExtras();

            // Broadcasts without the group_created key, or without any extras, are ignored.
            if (extra != null && extra.containsKey("com.elvalio.itelmobiledialer.message.group_created")) {
                groupId = extra.getString("com.elvalio.itelmobiledialer.message.group_created");

                Intent intentGroup = new Intent(context.getApplicationContext(), GroupDetailsActivity.class);
                intentGroup.putExtra("GROUP_ID", groupId);
                // The intent is built from the application context, so it is flagged to start in a
                // new task.
                intentGroup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentGroup);
            }
        }
    };
}
