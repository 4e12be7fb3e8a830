package com.elvalio.itelmobiledialer.home;

import android.view.View;

import app.model.slot.BlockListManager;

public final class NumberActionClickListener implements View.OnClickListener {

	public final RecentCallsFragment.CallLogAdapter.ContactListItem owner;
	public final String number;


	public NumberActionClickListener(RecentCallsFragment.CallLogAdapter.ContactListItem owner, String number) {
		this.owner = owner;
		this.number = number;
	}

	@Override
	public void onClick(View view) {
		// A click only sends an unblock broadcast for this number. The context is null if the
		// fragment is detached.
		BlockListManager.BlockBroadcaster.sendUnblockBroadcast(
				owner.adapter.getFragment().getActivity(),
				number);
	}
}
