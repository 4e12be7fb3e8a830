/*
 * Click handler bound to one phone number that starts a paid call. It dismisses the fragment's
 * snackbar first, then starts the call through IntentUtil only when NetworkUtil reports a network,
 * and shows the no-network dialog otherwise.
 */
package com.elvalio.itelmobiledialer.home;

import android.view.View;

import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import timber.log.Timber;

public final class PaidCallClickListener implements View.OnClickListener {

    public final RecentCallsFragment fragment;
    public final String phoneNumber;

    public PaidCallClickListener(RecentCallsFragment fragment, String phoneNumber) {
        this.fragment = fragment;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void onClick(View v) {
        Timber.d("rl_paid_call is clicked :" + this.phoneNumber);
        // Dismissed before the network check, so the snackbar closes on both branches.
        fragment.snackbar.dismiss();

        if (NetworkUtil.isNetworkAvailable(fragment.getActivity())) {
            IntentUtil.sendStartPaidCallIntent(fragment.getActivity(), phoneNumber);
        } else {
            NetworkUtil.showNoNetworkDialog(fragment.getActivity());
        }
    }
}
