package com.elvalio.itelmobiledialer.dialer;

import android.view.Gravity;
import android.view.View;

import com.babilonm.app.R;

/** Shows the rate that RateCheckTask fetched in the rate popup: below 1 in cents, else in dollars per minute. */
public final class RateUpdateRunnable implements Runnable {
    public final XDialpadActivity.RateCheckTask task;
    public final String result;

    public RateUpdateRunnable(XDialpadActivity.RateCheckTask task, String result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        XDialpadActivity activity = task.activity;
        activity.progressView.setVisibility(View.GONE);
        activity.rateTextView.setVisibility(View.VISIBLE);
        try {
            double rate = Double.parseDouble(result);
            boolean inDollars = rate >= 1;
            activity.rateTextView.setText(String.format("%.2f", inDollars ? rate : 100 * rate));
            activity.centsPerMinTextView.setText(inDollars ? R.string.dollar_per_min_dash : R.string.cents_per_min_dash);
            if (!activity.isFinishing()) {
                XDialpadActivity.ratePopup.showAtLocation(activity.dialedNumberView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        } catch (Exception e) {
            // no rate (no answer, or a number the server does not price): the popup goes away
            XDialpadActivity.ratePopup.dismiss();
        }
    }
}
