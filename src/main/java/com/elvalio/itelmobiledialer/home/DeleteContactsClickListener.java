/*
 * Confirms deletion of the phone book selection. For each lookup key in selectedKeys it deletes
 * the contact from the system contacts provider and from ContactDao, then leaves selection mode
 * and closes the dialog.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;
import android.net.Uri;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.xdatabase.ContactDao;

public final class DeleteContactsClickListener implements DialogInterface.OnClickListener {

	public final PhoneBookFragment fragment;

	public DeleteContactsClickListener(PhoneBookFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		for (String lk : fragment.selectedKeys) {
			Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lk);

			fragment.getActivity().getContentResolver().delete(contact, null, null);
			// The local copy is removed under the same lookup key as the provider row.
			ContactDao.deleteContact(lk);
		}

		fragment.exitSelectionMode();
		dialog.dismiss();
	}
}
