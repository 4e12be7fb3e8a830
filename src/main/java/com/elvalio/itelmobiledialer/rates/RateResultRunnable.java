/*
 * Runs on XRateActivity's handler after a rate fetch. It dismisses and clears the task's progress
 * dialog, then passes the trimmed response to XRateActivity.updateRates, or for a null response
 * hides the rate section and shows the no-service text. Any exception is printed and swallowed.
 */
package com.elvalio.itelmobiledialer.rates;

import android.view.View;

public final class RateResultRunnable implements Runnable {

    public final String response;
    public final XRateActivity.RateFetchTask fetchTask;

    public RateResultRunnable(XRateActivity.RateFetchTask fetchTask, String response) {
        this.fetchTask = fetchTask;
        this.response = response;
    }

    public final void run() {
        try {
            if (fetchTask.progressDialog != null) {
                fetchTask.progressDialog.dismiss();
                fetchTask.progressDialog = null;
            }
            if (response != null) {
                XRateActivity.updateRates(fetchTask.activity, response.trim());
                return;
            }
            fetchTask.activity.rateSection.setVisibility(View.GONE);
            fetchTask.activity.noServiceText.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
