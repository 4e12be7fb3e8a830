package com.elvalio.itelmobiledialer.home;

import android.view.View;

import blocking.BlockActions;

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
		BlockActions.BlockBroadcaster.sendUnblockBroadcast(
				owner.callLogAdapter.recentCallsFragment.getActivity(),
				number);
	}
}
