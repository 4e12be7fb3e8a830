/*
 * An activity that ends itself and removes its task as soon as it is created.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.os.Bundle;

public class ExitActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }
}
