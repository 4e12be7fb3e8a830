/*
 * Long-pressing a call log row turns on the fragment's selection mode and flips the entry's id
 * into or out of the fragment's selected ids, telling the selection handler and redrawing the
 * list.
 */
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

		if(!owner.adapter.getFragment().isSelectionMode)
			owner.adapter.getFragment().isSelectionMode = true;

		// if entry was selected then deselect it else select it
		if (owner.adapter.getFragment().selectedIds.contains(entry.id)) {
			// Boxing with Integer.valueOf makes this call remove(Object), which matches the id by
			// value.
			owner.adapter.getFragment().selectedIds.remove(Integer.valueOf(entry.id));
			// Both branches call the same toggle, so the handler flips state in step with
			// selectedIds.
			owner.adapter.getFragment().selectionHandler.toggleCallLogSelection(entry.id);
		} else {
			owner.adapter.getFragment().selectedIds.add(entry.id);
			owner.adapter.getFragment().selectionHandler.toggleCallLogSelection(entry.id);
		}

		// The whole list is redrawn so every row reflects the new selection state.
		owner.adapter.getFragment().adapter.notifyDataSetChanged();
		return false;
	}
}
