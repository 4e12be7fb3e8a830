/*
 * Binds to DialerService with BIND_AUTO_CREATE and keeps the service object handed back through
 * its LocalBinder, so getService() returns null before onServiceConnected has run, after unbind()
 * and after the service disconnects.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds a context to the running DialerService.
 */
public final class DialerServiceConnection implements ServiceConnection {
    public final Context context;
    public DialerService service;
    public boolean bound;

    public DialerServiceConnection(Context context) {
        this.context = context;
    }

    public void bind() {
        // bound records only whether bindService accepted the request; service stays null until
        // the connection callback arrives later on.
        bound = context.bindService(new Intent(context, DialerService.class), this, Context.BIND_AUTO_CREATE);
    }

    /** A second call does nothing. */
    public void unbind() {
        if (bound) {
            bound = false;
            context.unbindService(this);
        }
        service = null;
    }

    public DialerService getService() {
        return service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((DialerService.LocalBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
