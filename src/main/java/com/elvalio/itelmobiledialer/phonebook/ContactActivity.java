/*
 * Shows a single contact by hosting ContactFragment in the container view. On first creation it
 * requires both the lookup-key and contact-id extras and finishes at once if either is missing. It
 * copies those values, plus an optional color number, into the fragment's arguments under its own
 * key names. The action bar is transparent with no title, and its Up button returns to the parent
 * activity.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import contact.ContactFragment;

public class ContactActivity extends BaseActivity {
    /**
     * Held as a field after setup, and assumed non-null: the activity's theme must supply an
     * action bar, or getSupportActionBar returns null and the next line throws.
     */
    public ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        // In this ARGB string the alpha byte is 00, so the bar background is fully transparent.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

        // On recreation the fragment manager restores the fragment added earlier, so adding it
        // again here would stack a duplicate.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent.hasExtra(EXTRA_LOOKUP_KEY) && intent.hasExtra(EXTRA_CONTACT_ID)) {
                String lookupKey = intent.getStringExtra(EXTRA_LOOKUP_KEY);
                long contactId = intent.getLongExtra(EXTRA_CONTACT_ID, 0);
                // Zero when the caller sent no "Random number" extra; the value is passed on as
                // the fragment's RandomColor argument.
                int randomColor = intent.getIntExtra("Random number", 0);

                ContactFragment contactFragment = new ContactFragment();
                Bundle bundle = new Bundle();
                // The fragment receives these values under short keys that differ from the intent
                // extra names.
                bundle.putString("LookupKey", lookupKey);
                bundle.putLong("ContactId", contactId);
                bundle.putInt("RandomColor", randomColor);
                contactFragment.setArguments(bundle);

                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(R.id.container, contactFragment);
                transaction.commit();
            } else {
                // Without both extras there is no contact to show, so the activity closes before
                // any fragment is added.
                finish();
            }
        }
    }

    /**
     * Callers must supply both extras, the lookup key as a String and the contact id as a long, or
     * onCreate finishes immediately.
     */
    public static final String EXTRA_LOOKUP_KEY = "com.elvalio.itelmobiledialer.phonebook.ContactActivity.LookupKey";
    public static final String EXTRA_CONTACT_ID = "com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the options menu empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The Up button goes to the parent activity named in the manifest.
            case android.R.id.home:

                NavUtils.navigateUpFromSameTask(this);
                // Returning true marks the Up press as handled, so the superclass does not process
                // it again.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
