/*
 * When the dialog is cancelled, this listener puts the recent calls fragment back to its balance
 * view through resetToBalanceView.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

public final class CancelRefreshListener implements DialogInterface.OnCancelListener {

	public final RecentCallsFragment fragment;

	public CancelRefreshListener(RecentCallsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		fragment.resetToBalanceView();
	}
}
