/*
 * Opens the phone's insert-contact screen for a contact card in a message row, filled with the
 * card's name and first phone number, and starts it from the row's fragment.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/** A shared contact card opens the phone's add-contact screen filled with it. */
public final class ContactClickListener implements View.OnClickListener {
    private final MessageFragment.MessageListAdapter.MessageViewHolder holder;
    private final String name;
    private final String phones;

    public ContactClickListener(MessageFragment.MessageListAdapter.MessageViewHolder holder, String name, String phones) {
        this.holder = holder;
        this.name = name;
        this.phones = phones;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        // Only the text before the first newline is used, e.g. "+111\n+222" fills +111. A string
        // with no newline is passed whole.
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phones.split("\n")[0]);
        holder.fragment.startActivity(intent);
    }
}
