package com.elvalio.itelmobiledialer.home;

import android.view.View;

import com.elvalio.itelmobiledialer.model.CallLogSingleEntry;

public final class CallLogLongClickListener implements View.OnLongClickListener {

	public final RecentCallsFragment.CallLogAdapter.ContactListItem owner;
	public final CallLogSingleEntry entry;

	/*Constructor*/
	public CallLogLongClickListener(RecentCallsFragment.CallLogAdapter.ContactListItem owner, CallLogSingleEntry entry) {
		this.owner = owner;
		this.entry = entry;
	}

	@Override
	public final boolean onLongClick(View v) {

		// A long press always turns selection mode on; nothing here turns it off.
		if(!owner.callLogAdapter.recentCallsFragment.isSelectionMode)
			owner.callLogAdapter.recentCallsFragment.isSelectionMode = true;

		// if entry was selected then deselect it else select it
		if (owner.callLogAdapter.recentCallsFragment.selectedIds.contains(entry.id)) {
			// Boxing picks remove(Object), so the id is matched by value; on a list, a bare int
			// would be taken as an index.
			owner.callLogAdapter.recentCallsFragment.selectedIds.remove(Integer.valueOf(entry.id));
			owner.callLogAdapter.recentCallsFragment.selectionHandler.onSelectionChanged(entry.id);
		} else {
			owner.callLogAdapter.recentCallsFragment.selectedIds.add(entry.id);
			owner.callLogAdapter.recentCallsFragment.selectionHandler.onSelectionChanged(entry.id);
		}

		owner.callLogAdapter.recentCallsFragment.adapter.notifyDataSetChanged();
		// False leaves the long press unconsumed, so a click listener on this view can still fire
		// when the finger lifts.
		return false;
	}
}
