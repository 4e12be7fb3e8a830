package com.elvalio.itelmobiledialer.home;

import android.view.View;

import com.elvalio.itelmobiledialer.util.CallLauncher;

/**
 * Places a call to the fixed number through the owning fragment's activity. There is no
 * connectivity check.
 */
public final class NumberClickListener implements View.OnClickListener {

    public final String number;
    public final ContactListFragment.ContactListAdapter.ContactListItem owner;

    public NumberClickListener(ContactListFragment.ContactListAdapter.ContactListItem owner, String number) {
        this.owner = owner;
        this.number = number;
    }

    @Override
    public void onClick(View v) {
        CallLauncher.placeCall(owner.adapter.fragment.getActivity(), number);
    }
}
