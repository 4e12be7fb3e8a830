/*
 * Handles the string response of a request sent by AuthManager.sendRequest. It reads a status code
 * from the JSON and posts success or error tasks to the main thread. For some status codes it
 * takes a new nonce from the response and resends the same request through AuthManager with count
 * plus one. If that nonce cannot be read, requestNonce asks the server for one, using a
 * NonceRetryUploadCallback. Responses that are not JSON reach the listener as plain text or as a
 * JSON error, depending on nonceEncryption.
 */
package app.fileupload;

import android.os.Handler;
import android.os.Looper;

import api.ResponseListener;
import app.notifiers.ErrorStatusTask;
import app.notifiers.ExceptionTask;

import com.elvalio.api.fileApi.FormDataType;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class RetryingResponseCallback extends UploadCallback {
    public final AuthManager authManage;
    public final String reqUrl;
    public final String url;
    /**
     * AuthManager passes its request form parameters into headers and its params2 into params, so
     * a retry calls sendRequest with both back in their original positions.
     */
    public final HashMap headers;
    public final FormDataType formType;
    public final HashMap params;
    public final int count;
    public final boolean nonceEncryption;
    public final ResponseListener responseLis;
    public final String msg;

    @Override
    public final void onSuccess(final String response) {
        Timber.tag("OKHttpRequest").i("onResponse: -------- \n" + response + "\n");

        try {
            JSONObject json = new JSONObject(response);
            int status;
            // The status comes from the first key present, in this order: status, Status,
            // errorCode, statusCode, status_code, then result. A JSON object with none of these
            // keys is posted as an error status. A value that is not an int makes getInt throw
            // JSONException, which is handled like unparsable text.
            if (json.has("status")) {
                status = json.getInt("status");
            } else if (json.has("Status")) {
                status = json.getInt("Status");
            } else if (json.has("errorCode")) {
                status = json.getInt("errorCode");
            } else if (json.has("statusCode")) {
                status = json.getInt("statusCode");
            } else if (json.has("status_code")) {
                status = json.getInt("status_code");
            } else {
                if (!json.has("result")) {
                    (new Handler(Looper.getMainLooper())).post(new ErrorStatusTask(this.responseLis, response, 1));
                    return;
                }

                status = json.getInt("result");
            }

            // 0 and 118 count as success, 106, 108, 109 and 110 trigger a nonce refresh, and every
            // other value is an error. For example, status 108 with a "nonce" field stores that
            // nonce in AuthManager.nonce and resends with count + 1, so repeated 108 answers stop
            // at sendRequest's retry cap.
            if (status != 0 && status != 118) {
                if (status != 106 && status != 108 && status != 109 && status != 110) {
                    (new Handler(Looper.getMainLooper())).post(new ErrorStatusTask(this.responseLis, response, 1));
                } else {
                    try {
                        json = new JSONObject(response);
                        AuthManager.nonce = json.getString("nonce");
                        this.authManage.sendRequest(this.url, this.headers, this.formType, this.params, this.responseLis, this.count + 1, this.nonceEncryption);
                    } catch (Exception e) {
                        this.requestNonce();
                    }
                }
            } else {
                (new Handler(Looper.getMainLooper())).post(new IceCandidateTask(this.responseLis, response, 0));
            }
        } catch (JSONException e) {
            // Non-JSON text is delivered as a plain response only when nonceEncryption is false;
            // otherwise it is reported as a parse failure.
            ResponseListener listener = this.responseLis;
            if (!this.nonceEncryption) {
                (new Handler(Looper.getMainLooper())).post(() -> listener.onPlainResponse(response));
            } else {
                (new Handler(Looper.getMainLooper())).post(new JsonErrorNotifier(listener, e, response));
            }

        }

    }

    /**
     * Uses params2 as the body of the nonce request when it has entries; otherwise it uses a fresh
     * map with credentials hashed with the current nonce. The msg given at construction is sent
     * along with it.
     */
    public final void requestNonce() {
        HashMap params = this.params;
        if (params == null || params.size() == 0) {
            params = new HashMap<>();
            this.authManage.addCredentials(params);
        }

        NonceRetryUploadCallback callObj = new NonceRetryUploadCallback(this, this.responseLis, this.url, this.headers, this.formType, this.params, this.count, this.nonceEncryption);
        ApiClient.sendStringRequest(this.reqUrl, null, params, this.msg, false, FormDataType.BODY_FORM_DATA, new NonceResponseHandler(callObj));
    }

    @Override
    public final void onError(Exception error) {
        (new Handler(Looper.getMainLooper())).post(new ExceptionTask(this.responseLis, error, 1));
    }

    @Override
    public final void logError(Exception exception, String message) {
        (new Handler(Looper.getMainLooper())).post(new ErrorNotifyTask(this.responseLis, exception, message));
    }

    public RetryingResponseCallback(AuthManager authManage, ResponseListener responseLis, String url, HashMap hashMap, FormDataType formType, HashMap params, int count, boolean nonceEncryption, String reqUrl, String msg) {
        super();
        this.authManage = authManage;
        this.responseLis = responseLis;
        this.url = url;
        this.headers = hashMap;
        this.formType = formType;
        this.params = params;
        this.count = count;
        this.nonceEncryption = nonceEncryption;
        this.reqUrl = reqUrl;
        this.msg = msg;
    }
}
