/*
 * Asks whether to call a number or invite it, using the "number" extra, and closes at once if that
 * extra is missing. OK places the call through CallHelper.startCall and then closes. The second
 * button opens a non-cancelable confirmation dialog about SMS charges, whose buttons get an
 * InviteConfirmClickListener holding the number and an InviteCancelClickListener. A new intent
 * that carries a number closes the screen.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.CallHelper;

import listeners.InviteCancelClickListener;
import listeners.InviteConfirmClickListener;

public class CallOrInviteDialog extends Activity {

	public String number;
	public Button okButton, cancelButton;

    public Dialog inviteDialog;
    public static final int defaultCode = 0;



    @Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.layout_confirmation_dialog);

        // Without a number there is nothing to call or invite, so the activity ends before the
        // layout is filled.
        number = getIntent().getStringExtra("number");
        if (number == null) {
            finish();
            return;
        }

		TextView messageText = findViewById(R.id.confirmation_message);
		// The same confirmation layout serves both the question and the SMS-charge alert, and only
		// the texts and listeners differ.
		messageText.setText(getString(R.string.message_call_or_invite_dialog));

		okButton = findViewById(R.id.buttonOK);
		okButton.setText(getString(R.string.app_out));
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				CallHelper.startCall(CallOrInviteDialog.this, number, true);

				finish();
			}
		});

		cancelButton = findViewById(R.id.buttonCancel);
		cancelButton.setText(R.string.title_invite);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Copying the number into a local means the confirm listener keeps the value from
				// this click, even if onNewIntent later changes the field.
				String origin = number;

                inviteDialog = new Dialog(CallOrInviteDialog.this);
                inviteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                inviteDialog.setContentView(R.layout.layout_confirmation_dialog);
                inviteDialog.show();
                // Back presses and outside taps cannot dismiss the charge alert, so its two
                // buttons are the only way to act on it.
                inviteDialog.setCancelable(false);
                TextView messageText = inviteDialog.findViewById(R.id.confirmation_message);
                messageText.setText(getString(R.string.message_sms_charge_alert));
                Button yesButton = inviteDialog.findViewById(R.id.buttonOK);
                yesButton.setOnClickListener(new InviteConfirmClickListener(CallOrInviteDialog.this, origin));

                Button cancelButton = inviteDialog.findViewById(R.id.buttonCancel);
                cancelButton.setOnClickListener(new InviteCancelClickListener(CallOrInviteDialog.this));
			}
		});
	}

	/**
	 * A null intent is ignored. Otherwise the screen closes when the new intent holds a "number"
	 * extra.
	 */
	@Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null)
            return;

        number = intent.getStringExtra("number");

        if (number != null)
            finish();
    }
}
