package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;
import android.view.View;

import app.model.slot.BlockListManager;
import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

/**
 * Long press offers a one-item Block menu, only for BABILON contacts and only when b0_2.b returns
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
		if(holder.outerAdapter.outerFragment.contactType == PhoneBookFragment.ContactType.BABILON) {
			if (!com.google.android.gms.measurement.internal.b0_2.b(NetworkUtil.normalizeNumber(fragment.number))) {
				androidx.appcompat.app.f_2.a_2 builder = new androidx.appcompat.app.f_2.a_2(holder.outerAdapter.outerFragment.getActivity());
				builder.c(new CharSequence[]{holder.outerAdapter.outerFragment.getString(R.string.block)}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								// Blocks by the normalized number, while ProfileClickListener
								// unblocks by processedNumber.
								BlockListManager.BlockBroadcaster.sendBlockBroadcast(holder.outerAdapter.outerFragment.getActivity(), NetworkUtil.normalizeNumber(fragment.number));
								holder.outerAdapter.outerFragment.adapter.d();
								break;
						}
					}
				});

				builder.l();
			}
		}

		// Returns false, so the long press is never consumed, even when the menu is shown.
		return false;
	}
}
