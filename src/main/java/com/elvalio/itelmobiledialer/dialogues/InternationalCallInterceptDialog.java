/*
 * Asks whether to place an intercepted number through the app. The number comes in the "number"
 * extra; OK starts the call through CallHelper and closes the screen, and Cancel only closes it.
 * However the screen closes, onDestroy sets DialerService.autoConnect back to true.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.CallHelper;

/** An international GSM call was stopped: offers the number as a call through the app. */
public class InternationalCallInterceptDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_confirmation_dialog);
        final String number = getIntent().getStringExtra("number");
        ((TextView) findViewById(R.id.confirmation_message)).setText(getString(R.string.app_out) + " +" + number + "?");
        findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallHelper.startCall(InternationalCallInterceptDialog.this, number, true);
                finish();
            }
        });
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // This runs when the screen is destroyed, after OK, Cancel or back alike.
        DialerService.autoConnect = true;
        super.onDestroy();
    }
}
