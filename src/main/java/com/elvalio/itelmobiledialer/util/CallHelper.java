package com.elvalio.itelmobiledialer.util;

import android.content.Context;

/** Starts a call through DialerService: a paid call (startpaidcall) or a free app call (startcall). */
public final class CallHelper {

    public static void startCall(Context context, String number, boolean paid) {
        if (paid) IntentUtil.sendStartPaidCallIntent(context, number);
        else IntentUtil.sendStartCallIntent(context, number);
    }
}
