/*
 * Click handler bound to one contact row. It sends an unblock broadcast for that contact's number
 * through the block list manager, using the activity it reaches through the holder's adapter
 * fragment.
 */
package app.dialer.listeners;

import android.view.View;

import app.model.slot.BlockListManager;

public final class DialogItemClickListener implements View.OnClickListener {
    public final ContactListFragment.ContactAdapter.ContactHolder holder;
    public final ContactListFragment.ContactItem contact;

    public DialogItemClickListener(ContactListFragment.ContactAdapter.ContactHolder holder, ContactListFragment.ContactItem contact) {
        this.holder = holder;
        this.contact = contact;
    }

    @Override
    public void onClick(View v) {
        BlockListManager.BlockBroadcaster.sendUnblockBroadcast(this.holder.adapter.fragment.getActivity(), this.contact.number);
    }
}
