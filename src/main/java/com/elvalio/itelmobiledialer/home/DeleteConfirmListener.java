/*
 * Positive button of the bulk-delete dialog. It deletes the call logs of each number in the
 * fragment's selectedNumbers set through MessageDatabase, then returns the host to the balance
 * view and closes the dialog.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

import messaging.MessageDatabase;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {

    public final RecentCallsFragment fragment;

    public DeleteConfirmListener(RecentCallsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dlg, int sumthin) {
        // An empty set deletes nothing, but the view reset below still runs.
        for (String number : fragment.selectedNumbers) {
            MessageDatabase.getInstance(fragment.getActivity()).deleteCallLogs(number);
        }
        fragment.resetToBalanceView();

        dlg.dismiss();
    }
}
