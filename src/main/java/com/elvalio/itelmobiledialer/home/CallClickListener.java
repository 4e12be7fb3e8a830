/*
 * Click handler for a call-log row. It starts a paid call to its number when the activity reports
 * a network connection, and otherwise shows the no-network dialog. The activity is looked up
 * through the owning item's adapter and fragment on each click, not stored.
 */
package com.elvalio.itelmobiledialer.home;

import android.view.View;

import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

public final class CallClickListener implements View.OnClickListener {

    public final String number;
    public final RecentCallsFragment.CallLogAdapter.ContactListItem owner;

    @Override
    public void onClick(View v) {
        if (NetworkUtil.isConnected(owner.adapter.getFragment().getActivity())) {
            IntentUtil.sendStartPaidCallIntent(owner.adapter.getFragment().getActivity(), number);
        } else {
            NetworkUtil.showNoNetworkDialog(owner.adapter.getFragment().getActivity());
        }
    }

    public CallClickListener(RecentCallsFragment.CallLogAdapter.ContactListItem owner, String number) {
        this.owner = owner;
        this.number = number;
    }
}
