/*
 * Starts a voucher recharge from the voucher screen or, through the static recharge, from other
 * screens. recharge builds the request from the base URL and the stored login, then runs a
 * RechargeTask of VoucherRecharger off the UI thread.
 */
package rechargeui;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import com.elvalio.itelmobiledialer.recharge.VoucherActivity;
import com.elvalio.itelmobiledialer.service.DialerService;

import app.prefs.UserPrefs;
import recharge.VoucherRecharger;

/** Sends the voucher's serial and hidden number to the billing API. */
public final class VoucherConfirmClickListener implements View.OnClickListener {
    public final VoucherActivity activity;

    public VoucherConfirmClickListener(VoucherActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The trimmed inputs are stored on the activity as well as passed on, so the screen holds
        // the exact values that were sent.
        activity.serialNumberValue = activity.serialNumberInput.getText().toString().trim();
        activity.hiddenNumberValue = activity.hiddenNumberInput.getText().toString().trim();
        recharge(activity, activity.hiddenNumberValue, activity.serialNumberValue);
    }

    /** Recharges the account with a card (voucher): addFundAPI type=recharge, the answer shown in a dialog. */
    public static void recharge(Activity activity, String cardNo, String cardSerial) {
        String url = DialerService.baseUrl + "/api/addFundAPI.jsp";
        String user = UserPrefs.getUsername();
        String password = UserPrefs.getPassword();
        // The transaction id is the current time in milliseconds as decimal text.
        String txnId = String.valueOf(System.currentTimeMillis());
        VoucherRecharger recharger = new VoucherRecharger(activity, url, user, txnId, cardNo, cardSerial, password);
        // RechargeTask is an inner class, so it is created through the recharger instance.
        // THREAD_POOL_EXECUTOR runs it in parallel rather than on the serial AsyncTask queue, and
        // its arguments are card number then serial.
        recharger.new RechargeTask(url, user, password, txnId)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{cardNo, cardSerial});
    }
}
