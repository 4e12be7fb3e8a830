/*
 * Asks whether to resend a message identified by the "request_id" extra, showing the "message"
 * extra as the prompt. A missing or empty id, or a missing message, closes the activity at once,
 * both in onCreate and in onNewIntent, which swaps in the id and text for a reused instance. On
 * Resend with a data connection, it reads the first "messages" row whose callerid equals the id
 * and broadcasts a send-SMS request with that row's number and content. It then clears
 * notification 20004 and closes. Without a connection it shows an alert and stays open.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import messaging.MessageDatabase;
import messaging.SubscriptionEntry;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.ChatLogManager;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import timber.log.Timber;

/**
 * Dialog offering to re-send an sms
 */
public class SMSResendDialog extends Activity {

    public static final int defaultCode = 0;
    public Button okButton;
    /**
     * Read when Resend is pressed, so an id replaced by onNewIntent changes which row is resent.
     */
    public String requestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_confirmation_dialog);

        requestId = getIntent().getStringExtra("request_id");
        if (requestId == null || requestId.equals("")) {
            finish();
            return;
        }
        String message = getIntent().getStringExtra("message");
        if (message == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.confirmation_message)).setText(message);

        okButton = findViewById(R.id.buttonOK);
        okButton.setText(getString(R.string.resend));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no connection only an alert is shown; the activity stays open so the user
                // can press Resend again.
                if (!NetworkUtil.isConnected(SMSResendDialog.this)) {
                    String errorMessage = getString(R.string.error_no_data_connection);
                    AlertDialog.Builder builder = new AlertDialog.Builder(SMSResendDialog.this);
                    builder.setMessage(errorMessage);
                    builder.setNeutralButton(android.R.string.ok, null);
                    Timber.d("Showing alert dialog: " + errorMessage);
                    builder.create().show();
                } else {
                    MessageDatabase messageDatabase = MessageDatabase.getInstance(SMSResendDialog.this);
                    SubscriptionEntry entry = null;
                    Cursor cursor = null;
                    try {
                        // Selects all columns of the matching rows, with the id bound as a query
                        // argument.
                        cursor = messageDatabase.readDb.query("messages", null, "callerid=?",
                                new String[]{requestId}, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            // The entry only carries values: packageName holds the message text,
                            // packageId the destination number and subtitle the callerid.
                            SubscriptionEntry found = new SubscriptionEntry();
                            found.packageName = cursor.getString(cursor.getColumnIndex("messagecontent"));
                            found.packageId = cursor.getString(cursor.getColumnIndex("number"));
                            found.subtitle = cursor.getString(cursor.getColumnIndex("callerid"));
                            // Closed early on success; the finally block closes only a cursor
                            // still open, for instance after an exception while reading.
                            cursor.close();
                            entry = found;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }

                    // If no row matched or the query failed, nothing is sent, but the notification
                    // is still cleared and the dialog closes.
                    if (entry != null) {
                        sendSMS(entry.packageId, entry.packageName);
                    }
                    // The same notification id that onCreate clears.
                    ChatLogManager.getInstance(SMSResendDialog.this).notificationManager.cancel(20004);
                    finish();
                }

            }
        });
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ChatLogManager.getInstance(this).notificationManager.cancel(20004);
    }

    /**
     * Broadcasts a command on the dialer GUI action: the "sendsms" key marks the command by its
     * presence, "to1" holds a one-element recipient array and "compose" holds the body. Being a
     * local broadcast, it reaches only receivers in this process.
     */
    private void sendSMS(String number, String smsMessage) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("sendsms", "");
        String[] tos = new String[]{number};
        intent.putExtra("to1", tos);
        intent.putExtra("compose", smsMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null)
            return;
        requestId = intent.getStringExtra("request_id");
        if (requestId == null || requestId.equals("")) {
            finish();
            return;
        }
        String message = intent.getStringExtra("message");
        // A null message closes the activity; otherwise the prompt text is replaced while the new
        // id is already stored.
        if (message != null)
            ((TextView) findViewById(R.id.confirmation_message)).setText(message);
        else
            finish();
    }
}
