/*
 * Opens MessageStatusDetailsActivity for the first selected message, then leaves selection mode
 * through the fragment's back handling.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/** Shows the delivery and seen times of the selected message. */
public final class InfoActionListener implements View.OnClickListener {
    private final MessageFragment fragment;

    public InfoActionListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // With nothing selected there is no call id to pass, so the click does nothing.
        if (fragment.selectedIds.isEmpty()) return;
        Intent intent = new Intent(fragment.getActivity(), MessageStatusDetailsActivity.class);
        // Only the first id is used; when several rows are selected, MultiSelectionRunnable hides
        // this button.
        intent.putExtra("KEY_CALL_ID", fragment.selectedIds.get(0));
        fragment.startActivity(intent);
        fragment.onBackPressed();
    }
}
