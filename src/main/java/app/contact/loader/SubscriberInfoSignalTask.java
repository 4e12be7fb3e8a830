/*
 * Tells in-app listeners that subscriber info has loaded: run sends a dashboard intent carrying a
 * true TYPE_SUBSCRIBER_INFO_LOADED_SIGNAL extra through LocalBroadcaster, then logs through the
 * service's logger.
 */
package app.contact.loader;

import android.content.Intent;

import com.elvalio.itelmobiledialer.service.contact.CommonDataLoaderService;

import broadcast.LocalBroadcaster;

public final class SubscriberInfoSignalTask implements Runnable {

    public final CommonDataLoaderService service;

    public SubscriberInfoSignalTask(CommonDataLoaderService service) {
        this.service = service;
    }

    @Override
    public final void run() {

        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        // Same action as the contact signal; only this extra key differs.
        intent.putExtra("TYPE_SUBSCRIBER_INFO_LOADED_SIGNAL", true);

        LocalBroadcaster.getInstance(service).sendBroadcast(intent);
        service.log.info("loadSubscriberInfo sending TYPE_SUBSCRIBER_INFO_LOADED_SIGNAL");
    }
}
