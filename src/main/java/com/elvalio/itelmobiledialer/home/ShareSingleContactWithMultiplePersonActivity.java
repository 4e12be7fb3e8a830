/*
 * Lets the user pick app contacts and send each of them one contact's name and numbers as chat
 * messages. The contact comes from the CONTACT_NAME and CONTACT_NUMBER extras, and the numbers may
 * be separated by semicolons. A ContactSelectionFragment reports picks through the
 * ContactSelectionListener callbacks. These update selectedContacts, copy it into the horizontal
 * strip's adapter, and show the strip and send button only while something is selected. The send
 * button sends one message per number per selected contact and then finishes. The activity also
 * finishes whenever it is paused, so the selection never survives leaving the screen.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialer.main.contacts.ContactSelectionListener;
import app.dialer.main.contacts.SelectionRefreshable;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import java.util.ArrayList;

public class ShareSingleContactWithMultiplePersonActivity extends BaseActivity implements ContactSelectionListener {

    public Fragment contactFragment;

    public ImageView sendButton;
    /**
     * Holds the current selection. The strip adapter keeps a copy rebuilt after each change, and
     * getSelectedContacts hands out this list itself.
     */
    public ArrayList<Contact> selectedContacts = new ArrayList<>();
    public String contactName = null;
    public String contactNumber = null;
    public RecyclerView recyclerView;
    public SelectedContactsAdapter selectedAdapter;
    /**
     * One entry per semicolon-separated number from the CONTACT_NUMBER extra.
     */
    public String[] shareNumbers;

    @Override
    public final void onContactRemoved(Contact contact) {
        // Checked before the removal: a size of 1 means the list is about to become empty, so the
        // strip and button are hidden.
        if (selectedContacts.size() == 1) {
            recyclerView.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        }

        // ArrayList.remove drops the first entry equal to the given contact.
        selectedContacts.remove(contact);
        if (selectedAdapter != null) {
            // Clearing and refilling keeps the adapter's copy in the same order as the selection.
            selectedAdapter.contacts.clear();
            selectedAdapter.contacts.addAll(selectedContacts);
            selectedAdapter.notifyDataSetChanged();
        }


        // The fragment must implement SelectionRefreshable, or this cast throws. Refreshing it
        // updates its view of the selection.
        SelectionRefreshable holder = (SelectionRefreshable) contactFragment;
        // Lets the fragment redraw its list so the removed contact no longer shows as selected.
        holder.refreshSelection();
    }

    @Override
    public final void onContactSelected(Contact contact) {
        // The first selection makes the strip and send button appear.
        if (selectedContacts.size() == 0) {
            recyclerView.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
        }
        selectedContacts.add(contact);
        if (selectedAdapter != null) {
            selectedAdapter.contacts.clear();
            selectedAdapter.contacts.addAll(selectedContacts);
            selectedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final ArrayList<Contact> getSelectedContacts() {
        // Returns the live list, so callers see later changes and can change it.
        return selectedContacts;
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        finish();

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_share_activity_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.shareContact));
        }

        recyclerView = findViewById(R.id.rvSelectedPeople);
        sendButton = findViewById(R.id.ivSendContact);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        recyclerView.setLayoutManager(linearLayoutManager);
        selectedAdapter = new SelectedContactsAdapter(this);
        recyclerView.setAdapter(selectedAdapter);

        // Both stay hidden until the first contact is selected.
        recyclerView.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);

        // receiving contact info
        Bundle extras = getIntent().getExtras();
        contactName = extras.getString("CONTACT_NAME");
        contactNumber = extras.getString("CONTACT_NUMBER");
        // Both extras are required; otherwise a message is shown and the method returns before the
        // fragment is added.
        if (contactName == null || contactNumber == null) {
            AppLog.showMessage("Sorry. This contact cannot be shared.");
            finish();
            return;
        }
        // For example, "111;222" gives two numbers, and each is sent as its own message.
        shareNumbers = contactNumber.split(";");

        contactFragment = ContactSelectionFragment.newInstance(ContactSelectionFragment.ContactType.APP);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        supportFragmentManager.beginTransaction()
                .add(R.id.contactListHolder, contactFragment, "ContactsForInviteFriendsFragmentTag").commit();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing selected, a prompt is shown and the screen stays open.
                if (selectedContacts.size() > 0) {
                    // Numbers form the outer loop and contacts the inner one, so 2 numbers and 3
                    // contacts send 6 messages, each shaped like contact:{{name,111}}.
                    for (String number : shareNumbers) {
                        StringBuilder shareBodyBuilder = new StringBuilder("contact:{{");
                        shareBodyBuilder.append(contactName).append(",").append(number).append("}}");
                        for (Contact contact : selectedContacts) {
                            IntentUtil.DialerGuiIntentSender.sendIntent(IntentUtil.IntentType.OUTGOING_MESSAGE, contact.phoneNumber, shareBodyBuilder.toString());
                        }
                    }
                    // The count reported is of recipients, not of messages sent.
                    AppLog.showMessage("Shared with " + selectedContacts.size() + " person.");
                    finish();
                } else {
                    AppLog.showMessage("Please select at least 1 contact.");
                }
            }
        });

    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }


        return false;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Any pause, such as switching apps, closes the screen and discards the selection.
        finish();
    }

    public final class SelectedContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public ArrayList<Contact> contacts = new ArrayList<>();
        public Context context;

        public SelectedContactsAdapter(Context context) {
            this.context = context;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // Every row reports type 5000 from getItemViewType, so the null return below is not
            // reached.
            if (viewType == 5000) {
                view = LayoutInflater.from(context).inflate(R.layout.selected_contact_single_item, parent, false);
                return new SelectedContactViewHolder(view);
            }

            return null;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // The cast holds because onCreateViewHolder only creates SelectedContactViewHolder.
            SelectedContactViewHolder contactViewHolder = (SelectedContactViewHolder) holder;
            View removerView = contactViewHolder.itemView.findViewById(R.id.ivRemoveSelection);

            removerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is the one captured at bind time. Every change calls
                    // notifyDataSetChanged, so rows are rebound and the captured positions
                    // refreshed.
                    outerActivity().onContactRemoved(contacts.get(position));
                }
            });

            // Reads from the activity's list rather than the adapter's copy; after each update
            // both hold the same contacts in the same order.
            String thumbnailPath = activity().selectedContacts.get(contactViewHolder.getAdapterPosition()).imageUri;
            String selectedName = activity().selectedContacts.get(contactViewHolder.getAdapterPosition()).name;
            ImageUtil.loadImage(activity(),
                    thumbnailPath,
                    contactViewHolder.contactImage);
        }

        @Override
        public final int getItemViewType(int position) {
            return 5000;
        }

        @Override
        public final int getItemCount() {
            // The count comes from the adapter's copy, which is refilled in both selection
            // callbacks.
            return contacts.size();
        }

        private ShareSingleContactWithMultiplePersonActivity activity() {
            return ShareSingleContactWithMultiplePersonActivity.this;
        }

        /**
         * Caches the image view so binding does not look it up for every row.
         */
        public final class SelectedContactViewHolder extends RecyclerView.ViewHolder {
            public ImageView contactImage;

            public SelectedContactViewHolder(View itemView) {
                super(itemView);

                contactImage = itemView.findViewById(R.id.ivPhoneContactImage);

            }
        }

        private ShareSingleContactWithMultiplePersonActivity outerActivity() {
            return ShareSingleContactWithMultiplePersonActivity.this;
        }

    }


}
