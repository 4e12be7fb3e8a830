/*
 * On each click, sends an unblock broadcast for the contact's processedNumber, using the hosting
 * phone book fragment's activity as context.
 */
package com.elvalio.itelmobiledialer.home;

import android.view.View;

import app.model.slot.BlockListManager;

public final class ProfileClickListener implements View.OnClickListener {

	public final PhoneBookFragment.ContactInfo fragment;
	public final PhoneBookFragment.PhoneBookAdapter.ContactViewHolder holder;

	public ProfileClickListener(PhoneBookFragment.PhoneBookAdapter.ContactViewHolder holder,
						 PhoneBookFragment.ContactInfo fragment) {
		this.holder = holder;
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// The broadcast is sent on every click, whatever the number's current block state.
		BlockListManager.BlockBroadcaster.sendUnblockBroadcast(holder.outerAdapter.outerFragment.getActivity(), fragment.processedNumber);
	}
}
