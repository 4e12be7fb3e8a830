/*
 * An indeterminate ProgressBar, set in the constructor so that every inflated instance spins
 * without a progress value.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A spinning wait indicator. */
public class ProgressView extends ProgressBar {

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
