package app.fileupload;

import android.os.Handler;
import android.os.Looper;

import api.ResponseListener;

import com.elvalio.api.fileApi.FormDataType;

import java.util.HashMap;
import java.util.Objects;

/**
 * Like NonceUploadCallback, but resends through the retrying callback's AuthManager with the
 * attempt count raised by one.
 */
public final class NonceRetryUploadCallback implements NonceFetcher.NonceCallback {
    public final RetryingResponseCallback uploader;
    public final ResponseListener resultCallback;
    public final String url;
    public final HashMap headers;
    public final FormDataType formData;
    public final HashMap params;
    public final int attempt;
    public final boolean flag;

    public NonceRetryUploadCallback(RetryingResponseCallback uploader, ResponseListener resultCallback, String url, HashMap headers, FormDataType formData, HashMap params, int attempt, boolean flag) {
        this.uploader = uploader;
        this.resultCallback = resultCallback;
        this.url = url;
        this.headers = headers;
        this.formData = formData;
        this.params = params;
        this.attempt = attempt;
        this.flag = flag;
    }

    @Override // app.fileupload.NonceFetcher.NonceCallback
    public final void onNonce(String nonce) {
        RetryingResponseCallback retryingResponseCallback = this.uploader;
        ResponseListener responseListener = this.resultCallback;
        String requestUrl = this.url;
        HashMap requestHeaders = this.headers;
        FormDataType formDataType = this.formData;
        HashMap requestParams = this.params;
        int attemptCount = this.attempt;
        boolean flagValue = this.flag;
        Objects.requireNonNull(retryingResponseCallback);
        // A null nonce ends the retry; onError is posted to the main looper through PeerCloseTask
        // kind 0.
        if (nonce == null) {
            new Handler(Looper.getMainLooper()).post(new PeerCloseTask(responseListener, 0));
            return;
        }
        // The shared static nonce is replaced before the resend.
        AuthManager.nonce = nonce;
        retryingResponseCallback.authManage.sendRequest(requestUrl, requestHeaders, formDataType, requestParams, responseListener, attemptCount + 1, flagValue);
    }
}
