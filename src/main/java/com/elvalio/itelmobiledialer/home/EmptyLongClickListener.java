package com.elvalio.itelmobiledialer.home;

import android.view.View;

// Consumes the long click without doing anything
public final class EmptyLongClickListener implements View.OnLongClickListener {

	@Override
	public boolean onLongClick(View v) {
		// Returning true marks the event handled, so no click follows.
		return true;
	}
}
