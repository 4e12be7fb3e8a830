package app.dialer.main.contacts;

import com.elvalio.itelmobiledialer.model.Contact;

import java.util.ArrayList;

/** A screen that holds a selection of contacts picked in a ContactSelectionFragment. */
public interface ContactSelectionListener {
    void onContactSelected(Contact contact);

    void onContactRemoved(Contact contact);

    ArrayList<Contact> getSelectedContacts();
}
