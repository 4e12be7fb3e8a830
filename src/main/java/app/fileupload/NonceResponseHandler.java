/*
 * Turns an upload response into a nonce for a NonceCallback. It first parses the whole response as
 * JSON. If that fails and the text mentions "nonce", it parses the JSON that ApiClient.parser
 * extracts from it. Otherwise, and on upload errors, the callback gets null.
 */
package app.fileupload;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class NonceResponseHandler extends UploadCallback {
    public final NonceFetcher.NonceCallback callback;

    public NonceResponseHandler(NonceFetcher.NonceCallback nonceCallback) {
        this.callback = nonceCallback;
    }

    @Override // app.fileupload.UploadCallback
    public final void onSuccess(String response) {
        try {
            String string = new JSONObject(response).getString("nonce");
            Timber.tag("NONCE").i("Nonce = " + string);
            this.callback.onNonce(string);
        } catch (Exception unused) {
            // The fallback is tried only when the raw text contains "nonce". Responses without it
            // go straight to a null result.
            if (response.contains("nonce")) {
                try {
                    String json = ApiClient.parser.extractJson(response);
                    String string2 = new JSONObject(json).getString("nonce");
                    Timber.tag("NONCE").i("Nonce = " + string2);
                    this.callback.onNonce(string2);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Timber.tag("NONCE").i("error : nonce parsing failed. No nonce tag on response");
                    this.callback.onNonce(null);
                }
            } else {
                Timber.tag("NONCE").i("error : nonce parsing failed. No nonce tag on response");
                this.callback.onNonce(null);
            }
        }
    }

    @Override // app.fileupload.UploadCallback
    public final void onError(Exception exc) {
        // An upload error is reported exactly like a parse failure, so callbacks cannot tell the
        // two apart.
        this.callback.onNonce(null);
    }
}
