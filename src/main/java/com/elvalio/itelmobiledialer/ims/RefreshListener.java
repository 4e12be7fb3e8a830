/*
 * On a pull-down, broadcasts a history request with the oldest stored timestamp as the end time
 * and the open chat's number, then stops the spinner.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import broadcast.LocalBroadcaster;

/** Pulling the list down asks the switch for the history before the oldest stored message. */
public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final MessageFragment fragment;
    private final SwipeRefreshLayout swipe;

    public RefreshListener(MessageFragment fragment, SwipeRefreshLayout swipe) {
        this.fragment = fragment;
        this.swipe = swipe;
    }

    @Override
    public void onRefresh() {
        Intent intent = new Intent("SEND_IM_USER_HISTORY_REQUEST_ACTION");
        // The long is sent as a string; with no saved timestamp it is "-1".
        intent.putExtra("USER_HISTORY_REQUEST_END_TIME", "" + fragment.getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                .getLong("USER_HISTORY_OLDEST_TIMESTAMP", -1L));
        // phoneNumber is MessageFragment's static field, which holds the number of the chat open
        // now.
        intent.putExtra("KEY_NUMBER", MessageFragment.phoneNumber);
        LocalBroadcaster.getInstance(fragment.getActivity()).sendBroadcast(intent);
        // The spinner stops right away, and the history that arrives is not awaited here.
        swipe.setRefreshing(false);
    }
}
