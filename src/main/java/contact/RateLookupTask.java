/*
 * Looks up the per-minute rate of one number for a row of the contact's number list. onPreExecute
 * swaps the row's rate text for an animated spinner on the UI thread. doInBackground sends the
 * user name and dialed number as a URL-encoded form and returns the trimmed reply, or null on any
 * failure. onPostExecute then posts a RateUpdater built from this task and that result to the
 * fragment's handler.
 */
package contact;

import android.os.AsyncTask;
import android.view.View;

import com.elvalio.itelmobiledialer.util.QueryStringEncoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Asks checkRate.jsp for the per-minute rate of one row's number (params: username, dialed
 * number) and hands the reply to RateUpdater on the fragment's handler.
 */
public final class RateLookupTask extends AsyncTask<String, Void, String> {
    public final ContactFragment.NumberAdapter.NumberViewHolder holder;
    public final int position;

    public RateLookupTask(ContactFragment.NumberAdapter.NumberViewHolder holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override
    protected void onPreExecute() {
        holder.rateText.setVisibility(View.GONE);
        holder.rateProgress.setVisibility(View.VISIBLE);
        holder.rateProgress.startAnimation(holder.getFragment().progressAnimation);
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ContactFragment.RATE_CHECK_URL).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            Map<String, String> form = new HashMap<>();
            form.put("username", params[0]);
            form.put("dialedNumber", params[1]);
            byte[] body = QueryStringEncoder.encode(form).getBytes();
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            // The body length is known before writing, so it is streamed with that fixed length
            // rather than buffered first.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Any status other than 200 is logged and gives null, the same result as a network
            // error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Timber.e("checkRate HTTP status " + connection.getResponseCode());
                return null;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) reply.write(buffer, 0, n);
            }
            return reply.toString().trim();
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        holder.getFragment().handler.post(new RateUpdater(this, result));
    }
}
