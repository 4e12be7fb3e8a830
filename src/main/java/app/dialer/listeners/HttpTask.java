/*
 * Fetches the text at a ContactPair's URL on a background thread. The trimmed UTF-8 body goes to
 * the pair's contact on the main thread, or an error message does when the status is not 200 or
 * anything throws. The pair and the error live in fields from doInBackground until onPostExecute.
 */
package app.dialer.listeners;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

/** GETs the pair's URL and gives the body to its callback on the main thread (onFailure on any error). */
public final class HttpTask extends AsyncTask<ContactPair, Void, String> {
    private ContactPair pair;
    private String error;

    @Override
    protected String doInBackground(ContactPair... pairs) {
        pair = pairs[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(pair.text).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // Any status but 200, other 2xx codes included, is a failure, and the code becomes the
            // message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + connection.getResponseCode();
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            }
            // An all-whitespace body arrives as an empty string and still counts as success,
            // because only null means failure.
            return body.toString("UTF-8").trim();
        } catch (Exception e) {
            Timber.e(e);
            error = String.valueOf(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        if (response != null) pair.contact.onResponse(response);
        else pair.contact.onFailure(error);
    }
}
