/*
 * Asks CommonDataLoaderService to reload contact or blocked contact data by starting it with an
 * intent that carries a boolean extra for the chosen type. contextRef must be assigned before
 * reload is called. If its context has been cleared, the request is dropped silently.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.service.contact.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.util.AppLog;

import java.lang.ref.SoftReference;

public final class XReloader {
    public static SoftReference<Context> contextRef;

    public static void reload(ReloadType type) {
        Intent intent;
        switch (type) {
            case CONTACT_DATA:
                AppLog.log("XReloader loadContactData");
                Context context = contextRef.get();
                // The garbage collector can clear a soft reference, so a null context just skips
                // starting the service.
                if (context == null) break;
                intent = new Intent(context, CommonDataLoaderService.class);
                intent.putExtra("RELOAD_CONTACT_DATA", true);
                context.startService(intent);
                break;

            case BLOCKED_CONTACT_DATA:
                AppLog.log("XReloader loadBlockedContactData");
                context = contextRef.get();
                if (context == null) break;
                intent = new Intent(context, CommonDataLoaderService.class);
                intent.putExtra("RELOAD_BLOCKED_CONTACT_DATA", true);
                context.startService(intent);
                break;

            default:
        }
    }

    public enum ReloadType {
        CONTACT_DATA, BLOCKED_CONTACT_DATA
    }
}
