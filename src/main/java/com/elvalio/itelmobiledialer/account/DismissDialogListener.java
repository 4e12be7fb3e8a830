package com.elvalio.itelmobiledialer.account;

import android.content.DialogInterface;

/**
 * This callback ends the currently active dialog.
 */
public final class DismissDialogListener implements DialogInterface.OnClickListener {

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Any button index closes the dialog; which is ignored.
    dialog.dismiss();
  }
}
