/*
 * Builds the recharge history loader's progress dialog, as a task to be run on the UI thread.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.Context;

import com.elvalio.itelmobiledialer.util.LoadingDialog;

/** Creates the loader's progress dialog on the UI thread. */
public final class ShowProgressTask implements Runnable {
    public final ReportActivity.RechargeHistoryLoader loader;
    public final Context context;

    public ShowProgressTask(ReportActivity.RechargeHistoryLoader loader, Context context) {
        this.loader = loader;
        this.context = context;
    }

    @Override
    public final void run() {
        // Only creates the dialog and stores it in the loader. Nothing here shows it.
        loader.progressDialog = new LoadingDialog(context);
    }
}
