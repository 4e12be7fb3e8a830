/*
 * Hosts a directory search list fragment under a toolbar with up navigation, passing the intent's
 * search text through static fields of the fragment class. onCreate chooses the fragment in order:
 * the one the fragment manager restored under its tag, else the shared static instance when it
 * exists and is not attached, else a new one. Every path overwrites the static search text. Only a
 * fragment that is not the restored one is added to the container. onResume re-submits the
 * fragment's current query once its contact list exists, so results are reloaded when the screen
 * returns.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.dialer.DirectorySearchContactSelectionFragment;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import timber.log.Timber;

public class DirectorySearchActivity extends BaseActivity {

    public DirectorySearchContactSelectionFragment contactFragment;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_directory_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String searchText = getIntent().getStringExtra("search_text");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.mobitan_directory_search);
        }
        Timber.d("Starting DirectorySearchNewFragment with searchText: " + searchText);
        // The fragment instance and its search text are static and reused across launches while the
        // instance is not attached elsewhere. The text is overwritten on every launch, so a reused
        // fragment gets the new search.
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has already re-created the fragment under this
        // tag, so it is reused instead of duplicated.
        Fragment restored = supportFragmentManager.findFragmentByTag("ContactsForInviteFriendsFragmentTag");
        if (restored instanceof DirectorySearchContactSelectionFragment) {
            DirectorySearchContactSelectionFragment.instance = (DirectorySearchContactSelectionFragment) restored;
            DirectorySearchContactSelectionFragment.searchText = searchText;
        } else if (DirectorySearchContactSelectionFragment.instance == null
                || DirectorySearchContactSelectionFragment.instance.isAdded()) {
            DirectorySearchContactSelectionFragment.instance = new DirectorySearchContactSelectionFragment();
            DirectorySearchContactSelectionFragment.searchText = searchText;
        } else {
            DirectorySearchContactSelectionFragment.searchText = searchText;
        }
        contactFragment = DirectorySearchContactSelectionFragment.instance;
        // The restored fragment is already in the container; adding the same instance again would
        // make the fragment manager throw.
        if (contactFragment != restored) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.contactListHolder, contactFragment, "ContactsForInviteFriendsFragmentTag").commit();
        }

    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up behaves exactly like the back button.
            onBackPressed();
            return true;
        }


        // Other items are reported as not handled.
        return false;
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (contactFragment != null && contactFragment.contactList != null) {

            Timber.d(" called");

            SearchView searchView = contactFragment.searchView;
            if (searchView != null) {
                // Submitting the current text with submit set to true re-runs the same search.
                searchView.setQuery(searchView.getQuery().toString(), true);
            }

        }
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the call and hands it to the superclass.
        Timber.d("directorysearch: onactivityresult");
        super.onActivityResult(requestCode, resultCode, data);

    }


}
