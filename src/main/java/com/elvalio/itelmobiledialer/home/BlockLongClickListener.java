/*
 * Lets a long press on a phone book row block that contact. For the BABILON list it processes the
 * row's number with the user's country code and checks it against the block list. If the number is
 * not blocked yet, it shows a one-item dialog; choosing the item broadcasts a block request for
 * that same processed number and rebinds the list.
 */
package com.elvalio.itelmobiledialer.home;

import app.prefs.UserPrefs;
import android.content.DialogInterface;
import android.view.View;

import app.model.slot.BlockListManager;
import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

/**
 * Long press offers a one-item Block menu, only for BABILON contacts and only when BlockListQueries.isBlocked returns
 * false for the normalized number.
 */
public final class BlockLongClickListener implements View.OnLongClickListener {

	public final PhoneBookFragment.ContactInfo fragment;
	public final PhoneBookFragment.PhoneBookAdapter.ContactViewHolder holder;

	public BlockLongClickListener(PhoneBookFragment.PhoneBookAdapter.ContactViewHolder holder,
						   PhoneBookFragment.ContactInfo fragment) {
		this.holder = holder;
		this.fragment = fragment;
	}

	@Override
	public boolean onLongClick(View v) {
		// Other contact types get no dialog, and the press falls through to the return below.
		if(holder.outerAdapter.outerFragment.contactType == PhoneBookFragment.ContactType.BABILON) {
			if (!com.google.android.gms.measurement.internal.BlockListQueries.isBlocked(NetworkUtil.getProcessedNumber(fragment.number, UserPrefs.getCountryCode()))) {
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(holder.outerAdapter.outerFragment.getActivity());
				builder.setItems(new CharSequence[]{holder.outerAdapter.outerFragment.getString(R.string.block)}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog has one item, so index 0 is the only choice that can arrive.
						switch (which) {
							case 0:
								// Blocks by the processed number, which ProfileClickListener
								// unblocks.
								BlockListManager.BlockBroadcaster.sendBlockBroadcast(holder.outerAdapter.outerFragment.getActivity(), NetworkUtil.getProcessedNumber(fragment.number, UserPrefs.getCountryCode()));
								// Every row is rebound right after the broadcast is sent, so the
								// list is redrawn.
								holder.outerAdapter.outerFragment.adapter.notifyDataSetChanged();
								break;
						}
					}
				});

				builder.show();
			}
		}

		// False is returned whether or not the dialog was shown, so the long press is never
		// reported as consumed.
		return false;
	}
}
