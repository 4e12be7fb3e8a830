/*
 * When a phone book dialog is cancelled, this listener takes the fragment out of selection mode.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

public final class RefreshCancelListener implements DialogInterface.OnCancelListener {

	public final PhoneBookFragment fragment;

	public RefreshCancelListener(PhoneBookFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		fragment.exitSelectionMode();
	}
}
