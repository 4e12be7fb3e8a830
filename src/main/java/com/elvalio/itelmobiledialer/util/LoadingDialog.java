package com.elvalio.itelmobiledialer.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/** A dialog showing only a spinning progress bar. */
public final class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
    }
}
