/*
 * Shows the "message" string extra in a platform alert dialog with one OK button, and closes this
 * activity once the dialog goes away, so the activity exists only to host the dialog. With no
 * message extra it closes at once and draws nothing.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import timber.log.Timber;

public class AlertDialogActivity
	extends Activity
{
	@Override
	public final void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		String message = getIntent().getStringExtra("message");
		if (message == null)
		{
			finish();
			return;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				AlertDialogActivity.this.finish();
			}
		});

		Timber.d("Showing alert dialog: " + message);
		AlertDialog alertDialog = alertDialogBuilder.create();
		// Dismissal and cancel each call finish() too, so backing out or tapping outside closes
		// the host activity as well as the dialog.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public final void onDismiss(DialogInterface dialogInterface)
			{
				finish();
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				AlertDialogActivity.this.finish();
			}
		});
		alertDialog.show();
	}
}
