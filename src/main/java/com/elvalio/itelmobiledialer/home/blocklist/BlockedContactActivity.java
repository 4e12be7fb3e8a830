/*
 * Shows the blocked contacts list in a fragment under a toolbar that has an up arrow and a menu.
 * The menu's add item opens the screen for choosing contacts to block. Up closes this screen. The
 * fragment is looked up by tag before one is created, so recreating the activity does not stack a
 * second list.
 */
package com.elvalio.itelmobiledialer.home.blocklist;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import blockedcontacts.BlockedContactFragment;

public class BlockedContactActivity extends BaseActivity {

    public Toolbar toolbar;
    public BlockedContactFragment blockedFragment;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blocked_contact_activity_layout);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.blockedContacts));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.back_s);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A new fragment is made unless one was restored. It is not shared like the one on the add
        // screen.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The tag used for this lookup must match the tag used in the add transaction below.
        blockedFragment = (BlockedContactFragment) fragmentManager.findFragmentByTag("BlockedContactFragment");
        if (blockedFragment == null) {
            blockedFragment = new BlockedContactFragment();
            fragmentManager.beginTransaction().add(R.id.blockedContactHolder, blockedFragment,
                    "BlockedContactFragment").commit();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blocked_contacts, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_to_block_list) {
            // The add screen finishes itself when paused or after blocking, which brings the user
            // back here.
            startActivity(new Intent(this, AddToBlockContactActivity.class));
        } else if (item.getItemId() == android.R.id.home) {
            // Up finishes this activity instead of starting a parent, so the user returns to the
            // screen that opened it.
            finish();
        }
        // False is returned for every item, including the two handled above.
        return false;
    }
}
