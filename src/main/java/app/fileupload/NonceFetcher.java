/*
 * Fetches a nonce by sending a request through ApiClient and reading the "nonce" field of the JSON
 * reply. NonceCallback is the asynchronous form used by the upload callbacks.
 */
package app.fileupload;

import org.json.JSONObject;

import java.util.Map;

import timber.log.Timber;

public final class NonceFetcher {

    public interface NonceCallback {
        void onNonce(String nonce);
    }

    public static String fetchNonce(String url, Map<String, String> headers, Map<String, String> params) {
        try {
            ApiClient.getInstance();
            return new JSONObject(ApiClient.sendSynchronousStringRequest(url, headers, params)).getString("nonce");
        } catch (Exception e) {
            Timber.tag("NONCE").i(e, "Exception");
            return null;
        }
    }
}
