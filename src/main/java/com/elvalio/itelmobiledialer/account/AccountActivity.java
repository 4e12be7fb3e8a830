/*
 * Shows the account screen, whose close icon goes through HomeUpClickListener and whose reset row
 * asks for confirmation first.
 */
package com.elvalio.itelmobiledialer.account;

import android.app.AlertDialog;
import android.os.Bundle;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import listeners.HomeUpClickListener;

/** Account settings: resetting the account on this phone. */
public class AccountActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_layout);
        findViewById(R.id.ivClose).setOnClickListener(new HomeUpClickListener(this));
        // The reset runs only from the OK button, through ResetAccountClickListener; cancel goes
        // to CancelDialogClickListener.
        findViewById(R.id.tvResetAccount).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(R.string.areYouSure)
                .setPositiveButton(R.string.ok, new ResetAccountClickListener(this))
                .setNegativeButton(R.string.cancel, new CancelDialogClickListener()).show());
    }
}
