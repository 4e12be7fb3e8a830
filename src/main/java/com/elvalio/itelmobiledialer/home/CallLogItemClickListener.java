/*
 * Handles a tap on one call-log row, in one of two ways. In selection mode it toggles the entry's
 * id in the fragment's selectedIds list, reports the id to the fragment's selectionHandler and
 * redraws the list. Otherwise it opens CallLogDetailActivity with the entry's name, number, image
 * path, lookup key, time and type as extras. It reaches the fragment through the holder's adapter,
 * so the fragment's view must already exist (selectionHandler is set in onCreateView) before a
 * click arrives.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvalio.itelmobiledialer.model.CallLogSingleEntry;

import timber.log.Timber;

public final class CallLogItemClickListener implements View.OnClickListener {


    /**
     * Row holder whose adapter field is the only route back to the owning fragment.
     */
    public final RecentCallsFragment.CallLogAdapter.ContactListItem holder;
    public final CallLogSingleEntry entry;
    public final String imagePath;

    public CallLogItemClickListener(final RecentCallsFragment.CallLogAdapter.ContactListItem holder,
            final CallLogSingleEntry entry,
            final String imagePath) {
        this.holder = holder;
        this.entry = entry;
        this.imagePath = imagePath;
    }

    @Override
    public void onClick(View v) {
        RecentCallsFragment fragment = holder.adapter.getFragment();
        if (fragment.isSelectionMode) {
            if (fragment.selectedIds.contains(entry.id)) {
                // The cast to Integer selects List.remove(Object), so the id value is removed
                // rather than the element at index entry.id.
                fragment.selectedIds.remove((Integer) entry.id);
                fragment.selectionHandler.toggleCallLogSelection(entry.id);
            } else {
                Timber.e("added from call" + entry.id);
                fragment.selectedIds.add(entry.id);
                fragment.selectionHandler.toggleCallLogSelection(entry.id);
            }
            // Redraws every row so the selection overlay matches selectedIds again.
            fragment.adapter.notifyDataSetChanged();
        } else {
            Intent intent = new Intent(fragment.getActivity(), CallLogDetailActivity.class);

            Bundle b = new Bundle();

            // The detail screen's name falls back to the number when the entry has no name.
            if (entry.name != null) {
                b.putString("CONTACT_NAME", entry.name);
            } else {
                b.putString("CONTACT_NAME", entry.number);
            }

            b.putString("KEY_NUMBER", entry.number);
            intent.putExtra("CONTACT_IMAGE_PATH", imagePath);
            intent.putExtra("KEY_LOOKUP_KEY", entry.lookUpKey);
            intent.putExtra("CALL_TIME", entry.time);
            intent.putExtra("CALL_TYPE", entry.callLogType);
            // IS_VIDEO_CALL is only put for callType 0 entries that are video calls; in every
            // other case the extra is absent.
            if (entry.callType == 0) {
                if ((entry.isVideoCall)) {
                    intent.putExtra("IS_VIDEO_CALL",
                            entry.isVideoCall);
                }
            }
            // The bundle is merged after the direct extras, so CONTACT_NAME and KEY_NUMBER travel
            // in the same intent.
            intent.putExtras(b);
            fragment.startActivity(intent);
        }
    }
}
