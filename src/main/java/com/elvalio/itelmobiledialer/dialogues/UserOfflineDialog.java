/*
 * Shown when the called user is offline, this prompt offers to place the call another way at a
 * per-minute rate. The number and rate come from intent extras in onCreate and again in
 * onNewIntent, and a missing one closes the activity. Rates of 1 or more are shown as dollars,
 * smaller ones multiplied by 100 as cents, both with two decimals; an unparsable rate shows a sad
 * emoticon. OK passes the number to CallHelper.startCall and closes. Cancel, a 15-second timer or
 * a call/close broadcast on the dialer GUI action also close it. onDestroy unregisters the
 * receiver and cancels the timer.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.prefs.UserPrefs;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.customview.ProgressView;
import com.elvalio.itelmobiledialer.util.CallHelper;
import com.elvalio.itelmobiledialer.util.EmojiUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity dialog to show when called user is offline
 */
public class UserOfflineDialog extends Activity {

    public TextView rateView;
    public TextView centsPerMinView;
    /**
     * Holds the raw extra at first and is then overwritten with the formatted text, so "0.05"
     * becomes "5.00".
     */
    public String rate;
    public String phoneNumber;

    public ProgressView loadingIcon;
    /**
     * Created with the activity so the same instance is registered and later unregistered.
     */
    public CallEndReceiver callEndReceiver = new CallEndReceiver();
    /**
     * Still null if onCreate exits early, which is why onDestroy checks it.
     */
    private Timer timer;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_offline_call_prompt);

        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
        mgr.registerReceiver(callEndReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        rateView = findViewById(R.id.rate);
        centsPerMinView = findViewById(R.id.cents_per_min);
        // Kept hidden while the loading icon shows, until the rate has been parsed.
        rateView.setVisibility(View.INVISIBLE);

        loadingIcon = ((ProgressView) findViewById(R.id.loading_icon));
        UserPrefs.getUsername();
        phoneNumber = getIntent().getStringExtra("number");
        // These early exits run after the receiver was registered; the resulting onDestroy
        // unregisters it.
        if (phoneNumber == null) {
            finish();
            return;
        }
        rate = getIntent().getStringExtra("rate");
        if (rate == null) {
            finish();
            return;
        }

        try {
            double finalRate;
            boolean displayInDollar = false;
            // Examples: "2.5" shows 2.50 with the dollar label, "1" shows 1.00 dollars, and
            // "0.035" shows 3.50 with the cents label.
            if (Double.parseDouble(rate) >= 1) {
                finalRate = Double.parseDouble(rate);
                displayInDollar = true;
            } else {
                finalRate = 100 * Double.parseDouble(rate);
            }

            // String.format uses the default locale, so the decimal separator may be a comma.
            rate = String.format("%.2f", finalRate);
            rateView.setVisibility(View.VISIBLE);
            rateView.setText(rate);
            if (displayInDollar) {
                centsPerMinView.setText(R.string.dollar_per_min_dash);
            } else {
                centsPerMinView.setText(R.string.cents_per_min_dash);
            }

            loadingIcon.clearAnimation();
            loadingIcon.setVisibility(View.GONE);

        } catch (Exception e) {
            rateView.setVisibility(View.VISIBLE);
            rateView.setText(EmojiUtil.replaceEmoticons(":("));
            loadingIcon.clearAnimation();
            loadingIcon.setVisibility(View.GONE);
        }


        // The whole suffix is colored, then appended after a space to the message text already in
        // the layout.
        SpannableString content = new SpannableString(getString(R.string.app_out) + "?");
        content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_primary_dark)), 0, content.length(), Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);

        ((TextView) findViewById(R.id.confirmation_message)).append("\u0020");
        ((TextView) findViewById(R.id.confirmation_message)).append(content);

        findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The call is started before finish, so the prompt closes only after the call
                // request is made.
                CallHelper.startCall(UserOfflineDialog.this, phoneNumber, true);
                finish();
            }
        });
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        timer = new Timer();
        // The task calls finish from the Timer's own thread after 15000 ms, printing any exception
        // instead of throwing it.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 15000); // after 15 seconds

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
        mgr.unregisterReceiver(callEndReceiver);
        if (timer != null) {
            timer.cancel();
        }

        super.onDestroy();
    }

    /**
     * Closes the prompt when the extras hold any of the five keys, whatever its value; other
     * intents are ignored.
     */
    public class CallEndReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle b = intent.getExtras();
                if (b != null) {
                    if (b.containsKey("startcall")) {
                        finish();
                    } else if (b.containsKey("startvideocall")) {
                        finish();
                    } else if (b.containsKey("startpaidcall")) {
                        finish();
                    } else if (b.containsKey("callivr")) {
                        finish();
                    } else if (b.containsKey("Close_call_dailogs")) {
                        finish();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Repeats the onCreate parsing for a reused instance. The timer is not restarted, so the
     * 15-second limit still counts from creation.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null)
            return;
        phoneNumber = intent.getStringExtra("number");
        if (phoneNumber == null) {
            finish();
            return;
        }
        rate = intent.getStringExtra("rate");
        if (rate == null) {
            finish();
            return;
        }

        try {
            double finalRate;
            boolean displayInDollar = false;
            // Same dollar/cent split as onCreate; "0.5" becomes 50.00 cents.
            if (Double.parseDouble(rate) >= 1) {
                finalRate = Double.parseDouble(rate);
                displayInDollar = true;
            } else {
                finalRate = 100 * Double.parseDouble(rate);
            }

            rate = String.format("%.2f", finalRate);
            rateView.setVisibility(View.VISIBLE);
            rateView.setText(rate);
            if (displayInDollar) {
                centsPerMinView.setText(R.string.dollar_per_min_dash);
            } else {
                centsPerMinView.setText(R.string.cents_per_min_dash);
            }

            loadingIcon.clearAnimation();
            loadingIcon.setVisibility(View.GONE);

        } catch (Exception e) {
            rateView.setVisibility(View.VISIBLE);
            rateView.setText(EmojiUtil.replaceEmoticons(":("));
            loadingIcon.clearAnimation();
            loadingIcon.setVisibility(View.GONE);
        }

    }
}
