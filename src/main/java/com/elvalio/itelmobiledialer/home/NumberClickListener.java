/*
 * Click handler for a call-log row that starts a call to its number through IntentUtil. Unlike the
 * paid-call listener, it does no network check. The activity is looked up through the owning
 * item's adapter and fragment at click time.
 */
package com.elvalio.itelmobiledialer.home;

import android.view.View;

import com.elvalio.itelmobiledialer.util.IntentUtil;

public final class NumberClickListener implements View.OnClickListener {

    public final String number;
    public final RecentCallsFragment.CallLogAdapter.ContactListItem owner;

    public NumberClickListener(RecentCallsFragment.CallLogAdapter.ContactListItem owner, String number) {
        this.owner = owner;
        this.number = number;
    }

    @Override
    public void onClick(View v) {
        IntentUtil.sendStartCallIntent(owner.adapter.getFragment().getActivity(), number);
    }
}
