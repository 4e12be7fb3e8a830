/*
 * Asks for confirmation; yes runs the delete action on the fragment's current selection, and
 * cancel only closes the dialog.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.babilonm.app.R;

/** Reports the selected incoming messages as spam, which removes them from the chat. */
public final class ReportActionListener implements View.OnClickListener {
    private final MessageFragment fragment;

    public ReportActionListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(fragment.getActivity())
                .setMessage(R.string.are_you_sure_you_want_to_report_this_as_spam)
                .setPositiveButton(R.string.yes, (d, w) -> new DeleteActionListener(fragment).onClick(v))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
