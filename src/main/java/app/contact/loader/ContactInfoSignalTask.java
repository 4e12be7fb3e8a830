/*
 * Tells in-app listeners that contact info has loaded: run sends a dashboard intent carrying a
 * true TYPE_CONTACT_INFO_LOADED_SIGNAL extra through LocalBroadcaster, then logs through the
 * service's logger.
 */
package app.contact.loader;

import android.content.Intent;

import com.elvalio.itelmobiledialer.service.contact.CommonDataLoaderService;

import broadcast.LocalBroadcaster;

public final class ContactInfoSignalTask implements Runnable {

    public final CommonDataLoaderService service;

    public ContactInfoSignalTask(CommonDataLoaderService service) {
        this.service = service;
    }

    @Override
    public final void run() {

        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        // The extra's key names the event, so receivers can distinguish it.
        intent.putExtra("TYPE_CONTACT_INFO_LOADED_SIGNAL", true);

        LocalBroadcaster.getInstance(service).sendBroadcast(intent);
        service.log.info("loadContactInfo sending TYPE_CONTACT_INFO_LOADED_SIGNAL");
    }
}
