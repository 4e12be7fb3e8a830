/*
 * Sends authenticated form requests built on a server nonce. sendRequest either fetches a nonce
 * first, when the shared nonce is empty, or adds credentials hashed with the current nonce and
 * sends the request with a RetryingResponseCallback. That callback can store a fresh nonce and
 * call sendRequest again with count plus one, and the count caps this loop. All state is static
 * and shared: baseUrl, username and password must be set before the first call, and the response
 * callback rewrites nonce.
 */
package app.fileupload;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import api.ResponseListener;
import app.common.RetryLimitTask;

import com.elvalio.api.fileApi.FormDataType;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Set;

import timber.log.Timber;

public final class AuthManager {
    public static String baseUrl;
    public static String username;
    public static String password;
    public static String nonce = "";
    public static AuthManager instance;

    /**
     * Lazily creates the single instance, checking again inside the class lock so that two racing
     * callers don't both construct one.
     */
    public static AuthManager getInstance() {
        if (instance == null) {
            synchronized(AuthManager.class) {
                if (instance == null) {
                    instance = new AuthManager();
                }
            }
        }

        return instance;
    }

    public final void sendRequest(String url, HashMap params, FormDataType formType, HashMap params2, ResponseListener responseLis, int count, boolean nonceEncryption) {
        String reqUrl = baseUrl + url;
        // Retry cap: the first call passes count 0 and each nonce-refresh retry adds one, so
        // counts 0 to 4 are sent and a call with count 5 only posts RetryLimitTask to the main
        // thread.
        if (count >= 5) {
            (new Handler(Looper.getMainLooper())).post(new RetryLimitTask(responseLis, 1));
        } else {
            HashMap<String, String> headerMap = null;
            if (!TextUtils.isEmpty(null)) {
                headerMap = new HashMap<>();
                headerMap.put("x-auth-token", null);
            }

            // With no nonce yet, the request itself is not sent. A nonce request goes out first,
            // using params2 or, if that is null or empty, fresh credentials hashed with the empty
            // nonce. NonceUploadCallback gets every argument needed to send the original request
            // afterwards.
            if (TextUtils.isEmpty(nonce)) {
                HashMap authParams;
                if (params2 != null && params2.size() != 0) {
                    authParams = params2;
                } else {
                    authParams = new HashMap<>();
                    this.addCredentials(authParams);
                }

                NonceUploadCallback callback = new NonceUploadCallback(this, responseLis, url, params, formType, authParams, count, nonceEncryption);
                ApiClient.sendStringRequest(reqUrl, null, authParams, null, false, FormDataType.BODY_FORM_DATA, new NonceResponseHandler(callback));
            } else {
                if (params != null) {
                    // Writes the credentials into the caller's map, overwriting those from any
                    // earlier attempt, so a retry carries the hash for the new nonce.
                    this.addCredentials(params);
                    StringBuilder stringBuilder = new StringBuilder();

                    // Builds a dump of the parameters for the log, one key:value pair per line.
                    for (String key : (Set<String>) params.keySet()) {
                        String value = (String) params.get(key);
                        if ("password".equals(key) || "pass".equals(key)) {
                            // keep credential hashes out of the log
                            value = "***";
                        }
                        stringBuilder.append(key).append(":").append(value).append("\n");
                    }

                    Timber.tag("OKHttpRequest").i("Postman bulk edit format: --------- \n" + stringBuilder + "\n");
                }

                // params and params2 are both handed over so the callback can pass them back to
                // sendRequest unchanged on a retry.
                RetryingResponseCallback callback = new RetryingResponseCallback(this, responseLis, url, params, formType, params2, count, nonceEncryption, reqUrl, null);
                ApiClient.sendStringRequest(reqUrl, headerMap, params, null, nonceEncryption, formType, callback);
            }

        }
    }

    public final void post2(String url, HashMap<String, String> params, HashMap<String, String> params2, ResponseListener responseLis) {
        this.sendRequest(url, params, FormDataType.BODY_FORM_DATA, params2, responseLis, 0, true);
    }

    /**
     * Sets both user keys and both password keys, so the server can read either spelling. Both
     * password values are MD5(nonce + username + password) for the nonce current at the time of
     * the call.
     */
    public final void addCredentials(HashMap<String, String> params) {
        params.put("username", username);
        params.put("user", username);
        params.put("nonce", nonce);
        params.put("password", computePasswordHash());
        params.put("pass", computePasswordHash());
    }

    public final String computePasswordHash() {
        String combinedString = nonce + username + password;
        String md5Digest = "";

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(combinedString.getBytes("UTF-8"));
            byte[] digest = messageDigest.digest();
            StringBuilder hex = new StringBuilder();

            for (byte b : digest) {
                // Adding 256 puts every byte in 256..511, which prints as three hex digits;
                // dropping the first digit leaves a zero-padded pair. For example, 0x0A gives 266,
                // then "10a", then "0a".
                hex.append(Integer.toString((b & 0xff) + 256, 16).substring(1));
            }

            md5Digest = hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return md5Digest;
    }
}
