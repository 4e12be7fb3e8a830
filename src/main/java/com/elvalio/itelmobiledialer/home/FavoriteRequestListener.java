package com.elvalio.itelmobiledialer.home;

import api.ResponseListener;

import com.elvalio.itelmobiledialer.util.AppLog;

/**
 * Only logs the response or error of the type 4 request. Its start does nothing.
 */
public final class FavoriteRequestListener implements ResponseListener {
    @Override
    public final void onResponse(String s) {
        AppLog.info("Req 4 : " + s);
    }

    @Override
    public final void onError(String s) {
        AppLog.info("Req 4 error : " + s);
    }

    @Override
    public final void onStart() {

    }
}
