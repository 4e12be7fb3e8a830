/*
 * Continues a retried upload once a fresh nonce arrives. A null nonce posts an error to the main
 * looper. Otherwise the nonce is stored in AuthManager's static field and the request is sent
 * again through the uploader's authManage with the attempt count raised by one.
 */
package app.fileupload;

import android.os.Handler;
import android.os.Looper;

import api.ResponseListener;

import com.elvalio.api.fileApi.FormDataType;

import java.util.HashMap;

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
        if (nonce == null) {
            // PeerCloseTask kind 0 calls the listener's onError with a null-nonce message on the
            // main thread.
            new Handler(Looper.getMainLooper()).post(new PeerCloseTask(this.resultCallback, 0));
            return;
        }
        // The nonce goes into a static field shared by all AuthManager users before the request is
        // resent.
        AuthManager.nonce = nonce;
        // The attempt counter grows with each retry. For example, attempt 2 is resent as attempt
        // 3.
        this.uploader.authManage.sendRequest(this.url, this.headers, this.formData, this.params, this.resultCallback, this.attempt + 1, this.flag);
    }
}
