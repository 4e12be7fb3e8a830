/*
 * Click handler bound to one phone number: it dismisses the fragment's snackbar and starts a call
 * to the number through IntentUtil.sendStartCallIntent, with no network check.
 */
package com.elvalio.itelmobiledialer.home;

import android.view.View;

import com.elvalio.itelmobiledialer.util.IntentUtil;

import timber.log.Timber;

public final class FreeCallClickListener implements View.OnClickListener {

    public final RecentCallsFragment fragment;
    public final String phoneNumber;

    public FreeCallClickListener(RecentCallsFragment fragment, String phoneNumber) {
        this.fragment = fragment;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void onClick(View v) {
        Timber.d("rl_free_call is clicked :" + this.phoneNumber);
        // The fragment's snackbar must already be set when this runs, since it is dismissed
        // without a null check.
        fragment.snackbar.dismiss();
        IntentUtil.sendStartCallIntent(fragment.getActivity(), phoneNumber);
    }
}
