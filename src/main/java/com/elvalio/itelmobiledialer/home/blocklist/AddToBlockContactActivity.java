/*
 * Lets the user pick contacts in an embedded selection fragment and block them after confirming.
 * The fragment reports each pick or removal through onContactSelected and onContactRemoved. These
 * keep selectedContacts, copy it into the horizontal adapter, and show or hide the strip, its
 * label and the fab. The fragment reads the current list back through getSelectedContacts. The fab
 * asks for confirmation and then sends one block broadcast per chosen contact's processed number
 * before finishing.
 */
package com.elvalio.itelmobiledialer.home.blocklist;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.babilonm.app.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.AppLog;

import java.util.ArrayList;

import app.dialer.main.contacts.ContactSelectionListener;
import app.model.slot.BlockListManager;

/**
 * Implementing ContactSelectionListener lets the embedded fragment call back into this activity as
 * contacts are ticked or unticked.
 */
public class AddToBlockContactActivity extends BaseActivity implements ContactSelectionListener {

    public RecyclerView recyclerView;
    public FloatingActionButton fab;
    public SelectedContactsAdapter adapter;
    /**
     * Holds the chosen contacts in the order they were picked. The adapter keeps its own copy, so
     * every change here is followed by setItems.
     */
    public ArrayList<Contact> selectedContacts = new ArrayList<>();
    public TextView chosenContactsLabel;
    public ContactSelectionFragment contactFragment;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_to_block_contact_activity_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_s);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.addBlockedContact));
        }
        recyclerView = findViewById(R.id.rvSelectedPeople);
        fab = findViewById(R.id.fab);
        // A horizontal strip shows one small item per chosen contact.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SelectedContactsAdapter(this);
        recyclerView.setAdapter(adapter);
        chosenContactsLabel = findViewById(R.id.tv_chosen_contacts);
        recyclerView.setVisibility(View.GONE);

        // One static fragment is reused across activity instances while no other instance holds
        // it. The arguments below replace whatever an earlier user of the instance set.
        if(ContactSelectionFragment.instance == null || ContactSelectionFragment.instance.isAdded()) {
            // Adding a fragment that is already added throws IllegalStateException, so a fresh
            // instance replaces the shared one while another activity hosts it.
            ContactSelectionFragment.instance = new ContactSelectionFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_CONTACT_TYPE", ContactSelectionFragment.ContactType.APP);
        bundle.putBoolean("KEY_IS_FOR_BLOCKING_LIST", true);
        // The arguments are set before the add transaction, while this instance is not yet added.
        ContactSelectionFragment.instance.setArguments(bundle);
        contactFragment = ContactSelectionFragment.instance;
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().add(R.id.contactListHolder, contactFragment,
                "ContactsForInviteFriendsFragmentTag").commit();

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The fab is shown only after a first pick, but an empty list is still handled by
                // closing the screen.
                if (selectedContacts.size() != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddToBlockContactActivity.this);
                    builder.setTitle(getString(R.string.confirm));
                    // With three contacts chosen, the message reads as the block string, then " 3
                    // ", then the contactsToBlockList string.
                    String alertMessage = getString(R.string.block) + " " +
                            selectedContacts.size() + " " +
                            getString(R.string.contactsToBlockList);
                    builder.setMessage(alertMessage);
                    // Not cancelable, so only the two buttons close the dialog.
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {

                            for (Contact contact : selectedContacts) {
                                // The processed number is blocked on the switch, like every
                                // other block, so the next list sync keeps it.
                                BlockListManager.BlockBroadcaster.sendBlockBroadcast(AddToBlockContactActivity.this, contact.processedNumber);
                            }
                            dialogInterface.dismiss();
                            // The screen closes only after a broadcast has been sent for every
                            // chosen contact.
                            finish();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.neverMind), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {

                            dialogInterface.dismiss();
                            // Declining keeps the screen and the current selection, so the user
                            // can change the picks and try again.
                            AppLog.showMessage(getString(R.string.cancelled));
                        }
                    });
                    AlertDialog blockDialog = builder.create();
                    blockDialog.show();

                } else {
                    AppLog.showMessage(getString(R.string.cancelled));
                    finish();
                }
            }
        });

        // This starts the screen with the strip, label and fab hidden until the first contact is
        // picked.
        hideSelectionViews();
    }

    /**
     * Hides the strip, its label and the fab together. It is called at startup and when the last
     * chosen contact is removed.
     */
    public final void hideSelectionViews() {
        recyclerView.setVisibility(View.GONE);
        chosenContactsLabel.setVisibility(View.GONE);
        fab.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                getResources().getDimensionPixelSize(R.dimen.standard_48));
        lp.setMargins(0, 0, 0, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    @Override
    public final void onContactRemoved(Contact contact) {

        // The size is checked before removal. For example, with one contact chosen, removing it
        // empties the list, so the views are hidden first.
        if (selectedContacts.size() == 1) {

            hideSelectionViews();
        }
        selectedContacts.remove(contact);
        if (adapter != null) {
            adapter.setItems(selectedContacts);
            adapter.notifyDataSetChanged();
        }

        // The fragment is told to refresh so its marks follow a removal that began from the
        // strip's remove icon.
        contactFragment.refreshSelection();
    }

    @Override
    public final void onContactSelected(Contact contact) {

        // The size is checked before adding, so the views are shown only on the pick that takes
        // the list from zero to one.
        if (selectedContacts.size() == 0) {

            recyclerView.setVisibility(View.VISIBLE);
            chosenContactsLabel.setVisibility(View.VISIBLE);
            fab.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.standard_48));
            lp.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.appButtonHeight));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        selectedContacts.add(contact);
        if (adapter != null) {
            adapter.setItems(selectedContacts);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        finish();
    }

    @Override
    public final ArrayList<Contact> getSelectedContacts() {
        return selectedContacts;
    }

    /**
     * Shows the chosen contacts in the strip from a copy of selectedContacts. Each item has a
     * remove icon that routes back to onContactRemoved.
     */
    public final class SelectedContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public Context context;
        public ArrayList<Contact> items = new ArrayList<Contact>();

        public SelectedContactsAdapter(Context context) {
            this.context = context;
        }

        @Override
        public final int getItemViewType(int position) {
            // There is one view type. onCreateViewHolder builds a holder only for this value, so
            // both must change together.
            return 5000;
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        /**
         * Copies into the adapter's own list. Because clear acts on items and not on the argument,
         * passing selectedContacts itself works.
         */
        public final void setItems(ArrayList<Contact> selectedContacts) {
            items.clear();
            items.addAll(selectedContacts);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case 5000:
                    View view = LayoutInflater.from(context).inflate(R.layout.selected_contact_single_item, parent, false);
                    holder = new SelectedContactViewHolder(view);
                    break;
            }
            return holder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            SelectedContactViewHolder vh = (SelectedContactViewHolder) holder;
            ImageView ivRemoveSelection = vh.itemView.findViewById(R.id.ivRemoveSelection);
            ivRemoveSelection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal goes through the activity so the list, the adapter, the visibility
                    // of the views and the fragment all update together.
                    getEnclosingActivity().onContactRemoved(items.get(position));
                }
            });
            vh.bind();
        }

        private AddToBlockContactActivity getOuterActivity() {
            return AddToBlockContactActivity.this;
        }

        final AddToBlockContactActivity getEnclosingActivity() {
            return AddToBlockContactActivity.this;
        }

        public final class SelectedContactViewHolder extends RecyclerView.ViewHolder {

            public ImageView thumbnail;

            public SelectedContactViewHolder(final View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.ivPhoneContactImage);
            }

            /**
             * Reads the contact at the holder's adapter position from the activity's list, which
             * has the same order as the adapter's copy.
             */
            private void bind() {
                final Contact selectedContact = getOuterActivity().selectedContacts.get(getAdapterPosition());
                String contactName = selectedContact.name;
                // An empty name falls back to the phone number, and an empty number falls back to
                // the unknown string.
                contactName = TextUtils.isEmpty(contactName) ? selectedContact.phoneNumber : contactName;
                contactName = TextUtils.isEmpty(contactName) ? getOuterActivity().getString(R.string.unknown) : contactName;
                // The thumbnail is loaded from the contact's image URI at the same position.
                ImageUtil.loadImage(getOuterActivity(), getOuterActivity().selectedContacts.get(getAdapterPosition()).imageUri, thumbnail);
            }
        }
    }
}
