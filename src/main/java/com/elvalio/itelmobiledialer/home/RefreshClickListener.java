/*
 * Ignores which button was pressed: any press takes the phone book fragment out of selection mode
 * and then dismisses the dialog.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

public final class RefreshClickListener implements DialogInterface.OnClickListener {

	public final PhoneBookFragment fragment;

	public RefreshClickListener(PhoneBookFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.exitSelectionMode();
		dialog.dismiss();
	}
}
