/*
 * On each timer tick, checks the edit profile activity's update progress and start time, and logs
 * the elapsed milliseconds. When progress reaches 100 or the time limit passes, it posts a
 * follow-up runnable to the activity's handler, dismisses the progress dialog and cancels itself
 * so no further ticks run.
 */
package com.elvalio.itelmobiledialer.account;

import android.app.ProgressDialog;

import com.elvalio.itelmobiledialer.util.AppLog;

import java.util.TimerTask;

import tasks.TaskRunnable;

public final class ProfileProgressTimerTask extends TimerTask {
    public final EditProfileActivity activity;
    public final ProgressDialog progressDialog;

    public ProfileProgressTimerTask(EditProfileActivity activity, ProgressDialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        AppLog.log("tick : " + (System.currentTimeMillis() - activity.updateStartTime));

        // stop once the update has completed or 40 seconds have passed
        if (activity.updateProgress >= 100 || System.currentTimeMillis() - activity.updateStartTime >= 40000L) {
            activity.handler.post(new TaskRunnable(this, 1));
            progressDialog.dismiss();
            cancel();
        }
    }
}
