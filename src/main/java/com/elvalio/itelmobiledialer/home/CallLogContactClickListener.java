/*
 * Tapping a call log row's contact opens that contact's details, passing the entry's lookup key
 * and number to ContactDetailsOpener.
 */
package com.elvalio.itelmobiledialer.home;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import contacts.ContactDetailsOpener;

import com.elvalio.itelmobiledialer.model.CallLogSingleEntry;

public final class CallLogContactClickListener implements View.OnClickListener {

	public final RecentCallsFragment.CallLogAdapter.ContactListItem owner;
	public final CallLogSingleEntry entry;

	public CallLogContactClickListener(RecentCallsFragment.CallLogAdapter.ContactListItem owner, CallLogSingleEntry entry) {
		this.owner = owner;
		this.entry = entry;
	}

	@Override
	public void onClick(View view) {
		// The activity comes from the fragment that owns the row's adapter, and getActivity
		// returns null while that fragment is detached.
		FragmentActivity activity = owner.adapter.getFragment().getActivity();
		ContactDetailsOpener.openContactDetails(
				activity,
				entry.lookUpKey,
				entry.keyNumber);
	}
}
