package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Runs after a screen resumes: a mandatory update that the switch announced is shown on every
 * screen until the user updates.
 */
public final class ResumeTask implements Runnable {

    public final BaseActivity activity;

    public ResumeTask(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (SIPProvider.getConfig().mandatoryAutoUpdate && !activity.isFinishing()) {
            activity.showMandatoryUpdateDialog();
        }
    }
}
