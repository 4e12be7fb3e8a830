/*
 * Resumes an upload after a nonce fetch. Unlike NonceRetryUploadCallback, it resends with an
 * unchanged attempt count and reports a null nonce through DispatchTask kind 0.
 */
package app.fileupload;

import android.os.Handler;
import android.os.Looper;

import api.ResponseListener;

import com.elvalio.api.fileApi.FormDataType;

import java.util.HashMap;

public final class NonceUploadCallback implements NonceFetcher.NonceCallback {
    public final AuthManager uploader;
    public final ResponseListener resultCallback;
    public final String url;
    public final HashMap headers;
    public final FormDataType formData;
    public final HashMap params;
    public final int attempt;
    public final boolean flag;

    public NonceUploadCallback(AuthManager uploader, ResponseListener resultCallback, String url, HashMap headers, FormDataType formData, HashMap params, int attempt, boolean flag) {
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
            // Posting to the main looper makes the listener's onError run on the main thread, not
            // on the thread that delivered the nonce.
            new Handler(Looper.getMainLooper()).post(new DispatchTask(this.resultCallback, 0));
            return;
        }
        AuthManager.nonce = nonce;
        // The attempt is passed through unchanged, so a first try at 0 is sent again as 0.
        this.uploader.sendRequest(this.url, this.headers, this.formData, this.params, this.resultCallback, this.attempt, this.flag);
    }
}
