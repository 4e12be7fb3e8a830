/*
 * Negative button of the bulk-delete dialog: it deletes nothing, returns the host to the balance
 * view through resetToBalanceView (which also redraws the list) and closes the dialog.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

public final class DeleteCancelListener implements DialogInterface.OnClickListener {

    public final RecentCallsFragment fragment;

    public DeleteCancelListener(RecentCallsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dlg, int sumthin) {
        fragment.resetToBalanceView();
        dlg.dismiss();
    }
}
