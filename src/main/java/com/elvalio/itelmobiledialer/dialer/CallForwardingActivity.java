/*
 * Runs the forwarding screen: a query goes out on open, the buttons send the disable command or
 * open the set-number screen, and resultReceiver turns the switch's callforwarding code into a
 * done or failed status. Each request clears responded and arms a CallForwardingTimeoutRunnable on
 * the main handler; the receiver sets responded when a code arrives.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import app.dialer.listeners.CallForwardingTimeoutRunnable;
import broadcast.LocalBroadcaster;

/**
 * Call forwarding on the switch: opening it queries (INFO *22*2#), "Disable" sends *22*0#, "Set
 * number" opens CallForwardingSetNumberActivity. The switch's answer code shows; none within 10 s
 * closes the screen.
 */
public class CallForwardingActivity extends BaseActivity {
    public boolean responded;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public TextView statusView;

    public final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra("callforwarding");
            // Other CALL_ACTION broadcasts lack the callforwarding extra and are ignored, which
            // leaves responded unchanged.
            if (code == null) return;
            responded = true;
            // Only exactly "200" counts as success; any other code, for example "404", shows the
            // failure text.
            statusView.setText("200".equals(code) ? R.string.call_forwarding_done : R.string.call_forwarding_failed);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_forwarding);
        statusView = findViewById(R.id.tvForwardingStatus);
        findViewById(R.id.btnSetForwarding).setOnClickListener(v -> startActivity(new Intent(this, CallForwardingSetNumberActivity.class)));
        findViewById(R.id.btnDisableForwarding).setOnClickListener(v -> request("disablecallforwarding"));
        // Registered before the first query is sent so that its answer has a listener.
        LocalBroadcaster.getInstance(this).registerReceiver(resultReceiver, new IntentFilter(DialerService.CALL_ACTION));
        request("querycallforwarding");
    }

    public void request(String command) {
        responded = false;
        // Drops a timeout armed by an earlier request, so only the newest one can fire.
        handler.removeCallbacksAndMessages(null);
        // The command name is the extra's key; its value is empty.
        LocalBroadcaster.getInstance(this).sendBroadcast(new Intent(DialerService.GUI_ACTION).putExtra(command, ""));
        handler.postDelayed(new CallForwardingTimeoutRunnable(this), 10000);
    }

    public static void finishWithError(CallForwardingActivity activity) {
        activity.setResult(RESULT_CANCELED);
        activity.finish();
    }

    @Override
    public void onDestroy() {
        // Removes the pending timeout so it cannot act on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcaster.getInstance(this).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }
}
