/*
 * Handles the reply to a dashboard network request, which is expected to be JSON with an errorCode
 * field. Every outcome dismisses the activity's progress dialog first. An errorCode of 0 hands off
 * to NetworkUtil.handleSuccess. Any other code, a parse failure or a transport error is shown in a
 * long toast.
 */
package app.dialer.listeners;

import android.widget.Toast;

import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import api.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class JsonResponseCallback implements ResponseListener {
    public final DashboardActivity activity;

    public JsonResponseCallback(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onResponse(String result) {

        try {
            activity.mProgressDialog.dismiss();
            JSONObject jsonObject = new JSONObject(result);
            Timber.i(jsonObject.toString());
            // getInt throws JSONException when errorCode is missing or not numeric; that lands in
            // the catch below, which toasts the exception message.
            if (jsonObject.getInt("errorCode") == 0) {
                NetworkUtil.handleSuccess(activity);
            } else {
                Toast.makeText(activity, jsonObject.toString(), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            activity.mProgressDialog.dismiss();
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onError(String errorMessage) {
        // A null message shows no toast.
        activity.mProgressDialog.dismiss();
        // The dialog is dismissed before this check, so it closes even when no message is shown.
        if (errorMessage != null) {
            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
        }
    }
}
