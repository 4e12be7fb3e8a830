/*
 * Runnable that tells the dashboard a newer app version exists. It acts only when the SIP config
 * does not force an automatic update, lists a dialer version, and the shownewversion preference is
 * true or unset. It then compares that version with the installed one through AppVersion and calls
 * onNewVersionAvailable when the result is positive.
 */
package app.dialer.listeners;

import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppVersion;

import timber.log.Timber;

public final class VersionCheckTask
        implements Runnable {

    public final DashboardActivity activity;

    public VersionCheckTask(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            // shownewversion defaults to true, so a missing preference still allows the prompt.
            if (!SIPProvider.getConfig().mandatoryAutoUpdate &&
                    SIPProvider.getConfig().dialerVersion.length > 0 &&
                    activity.prefs.getBoolean("shownewversion", true)) {

                Timber.d("version tvName: " + SIPProvider.getConfig().dialerVersion.toString() + " check value: " + new AppVersion(SIPProvider.getConfig().dialerVersion.toString()).compareToCurrent());

                // Only a result above 0 triggers the prompt; an equal or older version leaves the
                // dashboard alone.
                if (new AppVersion(SIPProvider.getConfig().dialerVersion.toString()).compareToCurrent() > 0) {
                    DashboardActivity.onNewVersionAvailable(activity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
