/*
 * Holds the user name and password read from UserPrefs when an instance is made. Its FetchTask
 * GETs one URL on a background thread and reads the whole reply as UTF-8. The task keeps the
 * request and any error message in fields, so onPostExecute can pass the reply to the listener's
 * onResponse, or the message to onError.
 */
package nonce;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.prefs.UserPrefs;
import timber.log.Timber;

/**
 * The login for the API's GET requests that carry it in the URL (user, nonce, password), and the
 * task that sends one: the reply or the error reaches the request's listener on the main thread.
 */
public final class NonceClient {
    public static NonceClient instance;
    public static final Log log = new Log();

    /**
     * Read once at construction; later changes in UserPrefs do not reach an existing instance.
     */
    public final String user = UserPrefs.getUsername();
    public final String password = UserPrefs.getPassword();

    public static final class Log {
        public void debug(String message) {
            Timber.d(message);
        }
    }

    public static final class TaskParams {
        public final String url;
        public final NonceRequest request;

        public TaskParams(String url, NonceRequest request) {
            this.url = url;
            this.request = request;
        }
    }

    public static final class FetchTask extends AsyncTask<TaskParams, Void, String> {
        private NonceRequest request;
        private String error;

        @Override
        protected String doInBackground(TaskParams... params) {
            request = params[0].request;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(params[0].url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                // A failure without a message is reported as the text "null".
                error = String.valueOf(e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String reply) {
            // Only a null reply counts as failure; an empty reply still goes to onResponse.
            if (reply != null) request.listener.onResponse(reply);
            else request.listener.onError(error);
        }
    }
}
