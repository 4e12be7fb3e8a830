/*
 * Sends the typed number to DialerService as setcallforwarding and waits for a callforwarding code
 * on CALL_ACTION. The first code shows a toast, sets RESULT_OK for "200" or RESULT_CANCELED
 * otherwise, and finishes the activity. A CallForwardingSetNumberRunnable is posted 10 s after
 * each send, and onDestroy removes it along with the receiver.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import app.dialer.listeners.CallForwardingSetNumberRunnable;
import broadcast.LocalBroadcaster;

/** Forwards calls to the number typed (INFO *22*number*1# to the switch); closes on the answer. */
public class CallForwardingSetNumberActivity extends BaseActivity {
    public boolean responded;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra("callforwarding");
            // responded stops a second code from toasting and finishing twice; a missing code
            // means the broadcast is not about forwarding.
            if (code == null || responded) return;
            responded = true;
            boolean ok = "200".equals(code);
            Toast.makeText(getApplicationContext(), ok ? R.string.call_forwarding_done : R.string.call_forwarding_failed, Toast.LENGTH_SHORT).show();
            // Qualified because BroadcastReceiver declares its own setResult, which would
            // otherwise shadow the activity's.
            CallForwardingSetNumberActivity.this.setResult(ok ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_forwarding_set_number);
        EditText number = findViewById(R.id.etForwardingNumber);
        findViewById(R.id.btnSetForwarding).setOnClickListener(v -> {
            // An empty field sends nothing and arms no timeout.
            if (number.length() == 0) return;
            // Reset so that the answer to this send is taken even after an earlier send was
            // answered.
            responded = false;
            LocalBroadcaster.getInstance(this).sendBroadcast(new Intent(DialerService.GUI_ACTION)
                    .putExtra("setcallforwarding", number.getText().toString()));
            handler.postDelayed(new CallForwardingSetNumberRunnable(this), 10000);
        });
        LocalBroadcaster.getInstance(this).registerReceiver(resultReceiver, new IntentFilter(DialerService.CALL_ACTION));
    }

    public static void finishWithError(CallForwardingSetNumberActivity activity) {
        activity.setResult(RESULT_CANCELED);
        activity.finish();
    }

    @Override
    public void onDestroy() {
        // Drops the pending timeout so it does not run after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcaster.getInstance(this).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }
}
