/*
 * call makes two POSTs to the same URL on the calling thread: one for a nonce, then the real
 * request with the login fields added. post writes each multipart body by hand and returns the raw
 * reply bytes. sendRequest runs call on a new thread and converts the reply with toJson. It then
 * posts either the result or the failure through one Handler.
 */
package network;

import android.os.Handler;
import android.os.Looper;

import com.elvalio.itelmobiledialer.util.NetworkUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import api.ApiCallback;
import app.prefs.UserPrefs;
import timber.log.Timber;

/**
 * Posts requests to the app's HTTP API with its login: a getNonce request first, then the request
 * itself with username, nonce and password = md5hex(nonce + username + password).
 * Bodies are multipart/form-data; replies are "key=value" lists separated by commas or <br>.
 */
public final class RequestManager {

    private static final RequestManager instance = new RequestManager();
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread made the
     * request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static RequestManager getInstance() {
        return instance;
    }

    /** Sends in the background; the reply reaches the callback as JSON on the main thread. */
    public void sendRequest(String url, Map<String, String> params, Map<String, String> headers, ApiCallback callback) {
        sendRequest(url, params, null, headers, callback);
    }

    /** Like sendRequest, with a file sent as the part "imageFile". */
    public void sendRequest(String url, Map<String, String> params, File file, Map<String, String> headers, ApiCallback callback) {
        new Thread(() -> {
            try {
                // A network error, a non-200 status, or a nonce reply without a nonce key all end
                // in onFailure.
                String reply = toJson(new String(call(url, params, file, headers), StandardCharsets.UTF_8));
                mainHandler.post(() -> callback.onSuccess(reply));
            } catch (Exception e) {
                Timber.e(e, "Request to %s failed", url);
                // A failure without a message reaches the callback as the text "null".
                mainHandler.post(() -> callback.onFailure(String.valueOf(e.getMessage())));
            }
        }).start();
    }

    /** Logs in and sends the request on the calling thread; returns the raw reply. */
    public byte[] call(String url, Map<String, String> params, File file, Map<String, String> headers) throws Exception {
        String user = UserPrefs.getUsername();
        Map<String, String> nonceParams = new HashMap<>();
        nonceParams.put("requesttype", "getNonce");
        nonceParams.put("username", user);
        // The nonce request also goes through post, so the same headers and timeouts apply.
        String nonce = new JSONObject(toJson(new String(post(url, nonceParams, null, headers), StandardCharsets.UTF_8))).getString("nonce");

        // A copy, so the caller's map is left as it was; the three login keys are put last and
        // replace any caller parameter of the same name.
        Map<String, String> all = new HashMap<>(params);
        all.put("username", user);
        all.put("nonce", nonce);
        all.put("password", NetworkUtil.getPasswordDigest(nonce, user, UserPrefs.getPassword()));
        return post(url, all, file, headers);
    }

    private static byte[] post(String url, Map<String, String> params, File file, Map<String, String> headers) throws IOException {
        String boundary = "----" + System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // headers must not be null; an empty map adds none. The multipart Content-Type is set
            // after them, so it overrides any Content-Type given here.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream()) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                            + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + param.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
                if (file != null) {
                    // The file always goes as the part imageFile, typed image/jpeg, under its own
                    // file name.
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"imageFile\"; filename=\""
                            + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    try (InputStream in = new FileInputStream(file)) {
                        copy(in, out);
                    }
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                // The closing delimiter ends in two extra dashes and is written even when there
                // are no parts.
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP status " + connection.getResponseCode());
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, reply);
            }
            return reply.toByteArray();
        } finally {
            // Runs after a success and after a thrown IOException alike.
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /** "status=0,name=A<br>emailID=B" becomes {"status":"0","name":"A","emailID":"B"}. */
    public static String toJson(String reply) throws Exception {
        JSONObject json = new JSONObject();
        for (String item : reply.trim().replace("\n", ",").replace("<br/>", ",").replace("<br>", ",").split(",")) {
            // Only the first = splits, so "url=a=b" gives url → "a=b". Items without = are
            // dropped, and a repeated key keeps its last value.
            String[] keyValue = item.split("=", 2);
            if (keyValue.length == 2) {
                json.put(keyValue[0].trim(), keyValue[1].trim());
            }
        }
        return json.toString();
    }
}
