/*
 * Loads contacts from ContactCursors into the contacts list and a parallel row list, and shows
 * them as a multiple-choice list whose ticks match the host's selection. The host must implement
 * ContactSelectionListener: taps change its selection, and refreshSelection then redraws the ticks
 * from it. The host can also call refreshSelection itself through SelectionRefreshable.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.elvalio.itelmobiledialer.model.Contact;
import com.google.android.gms.measurement.internal.ContactCursors;

import java.util.ArrayList;
import java.util.List;

import app.dialer.main.contacts.ContactSelectionListener;
import app.dialer.main.contacts.SelectionRefreshable;

/**
 * The app users (APP) or all contacts (ALL) of the contacts table, ticked as the host activity's
 * selection holds them; a tap adds the contact to that selection or removes it.
 */
public class ContactSelectionFragment extends ListFragment implements SelectionRefreshable {

    public enum ContactType {APP, ALL}

    public static ContactSelectionFragment instance;
    public final List<Contact> contacts = new ArrayList<>();

    /**
     * The type travels in the fragment arguments, so it survives fragment recreation.
     */
    public static ContactSelectionFragment newInstance(ContactType type) {
        ContactSelectionFragment fragment = new ContactSelectionFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_CONTACT_TYPE", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contacts.clear();
        List<String> rows = new ArrayList<>();
        // Only ALL searches every contact; with no arguments, APP or any other value, the list
        // shows app users.
        boolean all = getArguments() != null && getArguments().getSerializable("KEY_CONTACT_TYPE") == ContactType.ALL;
        // try-with-resources closes the cursor even if building a Contact throws.
        try (Cursor c = all ? ContactCursors.searchAll("") : ContactCursors.searchAppUsers("")) {
            while (c.moveToNext()) {
                // Every row becomes a DATABASE_CONTACT_APP contact, whichever search produced it.
                Contact contact = new Contact(Contact.ContactType.DATABASE_CONTACT_APP, c);
                contacts.add(contact);
                rows.add(contact.name + "\n" + contact.phoneNumber);
            }
        }
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice, rows));
        refreshSelection();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ContactSelectionListener listener = (ContactSelectionListener) getActivity();
        Contact contact = contacts.get(position);
        // Membership uses the host list's contains: a selected contact is removed, and any other
        // contact is added.
        if (listener.getSelectedContacts().contains(contact)) listener.onContactRemoved(contact);
        else listener.onContactSelected(contact);
        // Redraws from the host's selection so the ticks follow it rather than the ListView's own
        // toggle.
        refreshSelection();
    }

    @Override
    public void refreshSelection() {
        // Skips when the view does not exist, since getListView would fail then.
        if (getView() == null) return;
        List<Contact> selected = ((ContactSelectionListener) getActivity()).getSelectedContacts();
        for (int i = 0; i < contacts.size(); i++) getListView().setItemChecked(i, selected.contains(contacts.get(i)));
    }
}
