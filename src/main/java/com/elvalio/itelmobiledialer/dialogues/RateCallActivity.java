/*
 * Shows a post-call rating prompt that closes itself after 15 seconds, when its dismiss button is
 * pressed, or when a local broadcast on the dialer GUI action carries a call-start or close key. A
 * checkbox stores the inverse of its state as "rate_call_enabled" in the "MobileDialer"
 * preferences. Moving the rating bar records the score and relabels the dismiss button. For a
 * known number that is not yet a subscriber, an invite button opens a confirmation dialog.
 * onDestroy undoes what onCreate and inviteToDialer set up: receiver, timer and dialog.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.TextView;

import messaging.MessageDatabase;

import com.babilonm.app.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import listeners.InviteCancelClickListener;
import listeners.InviteConfirmClickListener;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * Activity that prompts the user to rate a call
 */

public class RateCallActivity extends Activity {

    /**
     * Mode passed to getSharedPreferences; 0 is Context.MODE_PRIVATE.
     */
    public static final int defaultFlag = 0;
    public SharedPreferences preferences;
    public Dialog confirmDialog;
    /**
     * Star value times ten, written by the rating listener; 3.5 stars stores 35.0.
     */
    public float rating = 0;
    /**
     * Created with the activity so onDestroy unregisters the same instance that onCreate
     * registered.
     */
    public CallEndReceiver callEndReceiver = new CallEndReceiver();
    /**
     * Decides whether the invite button is wired up or hidden.
     */
    public String phoneNumber;
    /**
     * Held so onDestroy can cancel the pending auto-close.
     */
    private Timer timer;

    /**
     * Every close path (button, timer, receiver) goes through here, so none of them plays an exit
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_rate_call_prompt);

        preferences = getSharedPreferences("MobileDialer", defaultFlag);

        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
        // Listens on the same action the dialer uses for call commands, so starting another call
        // closes this prompt.
        mgr.registerReceiver(callEndReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        phoneNumber = getIntent().getStringExtra("number");
        // A missing number becomes the literal "Unknown", which gets no invite below.
        if (phoneNumber == null) phoneNumber = "Unknown";

        ((CheckBox) findViewById(R.id.stop_showing_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                // Checked means "stop showing", so checking writes false and unchecking writes
                // true.
                editor.putBoolean("rate_call_enabled", !isChecked).apply();
                Timber.d("Rate call enabled : " + !isChecked);
            }
        });

        ((RatingBar) findViewById(R.id.rate_bar)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float r, boolean fromUser) {
                Timber.d("Rate : " + (int) (r * 10));
                // For example r = 4.0 gives 40. Any rating above zero relabels the dismiss button
                // Submit, and returning to zero restores No thanks.
                rating = r * 10;
                if (rating > 0)
                    ((Button) findViewById(R.id.buttonCancel)).setText(getString(R.string.submit));
                else
                    ((Button) findViewById(R.id.buttonCancel)).setText(getString(R.string.no_thanks));
            }
        });


        MessageDatabase messageDatabase = MessageDatabase.getInstance(this);
        // Invite is offered only for a real number that subscriberExists reports as absent;
        // otherwise the button is removed from the layout.
        if (!"Unknown".equals(phoneNumber) && !messageDatabase.subscriberExists(phoneNumber))
            findViewById(R.id.buttonInvite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inviteToDialer(phoneNumber);
                }
            });
        else
            findViewById(R.id.buttonInvite).setVisibility(View.GONE);
        // Whichever label it shows, this button only closes the activity.
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // java.util.Timer runs the task on its own thread; after 15000 ms it calls finish,
        // printing any exception instead of throwing it.
        timer = new Timer();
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
        if (timer != null) timer.cancel();
        // Dismissed here so the invite dialog does not outlive its activity.
        if (confirmDialog != null && confirmDialog.isShowing()) confirmDialog.dismiss();

        super.onDestroy();
    }

    /**
     * Shows a dialog that back cannot dismiss; OK gets this activity and the number, and Cancel
     * gets this activity. The views are looked up after show().
     */
    private void inviteToDialer(String number) {
        confirmDialog = new Dialog(this);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.layout_confirmation_dialog);
        confirmDialog.show();
        confirmDialog.setCancelable(false);
        ((TextView) confirmDialog.findViewById(R.id.confirmation_message)).setText(getString(R.string.message_sms_charge_alert));
        confirmDialog.findViewById(R.id.buttonOK).setOnClickListener(new InviteConfirmClickListener(this, number));
        confirmDialog.findViewById(R.id.buttonCancel).setOnClickListener(new InviteCancelClickListener(this));
    }

    /**
     * Any of the five keys closes the prompt, whatever its value. Intents without extras or with
     * other keys are ignored.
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


}
