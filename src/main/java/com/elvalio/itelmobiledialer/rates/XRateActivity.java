/*
 * Shows the rates for the user's country. onCreate finds the country from UserPrefs, falling back
 * to "USA", and starts RateFetchTask with the username and country name. The task sends them to
 * CHECK_RATE_URL off the main thread. Its onPostExecute posts a RateResultRunnable to the
 * activity's handler, which closes the progress dialog and calls updateRates. updateRates keeps
 * the lowest rate per category from "</br>"-separated lines and shows each category found, or
 * shows the no-service text when none is found.
 */
package com.elvalio.itelmobiledialer.rates;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.prefs.UserPrefs;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountryData;
import com.elvalio.itelmobiledialer.util.QueryStringEncoder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Formatter;
import java.util.HashMap;

import timber.log.Timber;

public class XRateActivity extends BaseActivity {

    /**
     * This is built once when the class loads, from the value of DialerService.baseUrl at that
     * moment.
     */
    public static final String CHECK_RATE_URL = DialerService.baseUrl + "/api/checkRate.jsp";

    public TextView mobileRateText;
    public TextView landlineRateText;
    public TextView smsRateText;
    public TextView otherRateText;
    public TextView noServiceText;
    public LinearLayout rateSection;
    public RelativeLayout mobileRateSection;
    public RelativeLayout landRateSection;
    public RelativeLayout smsRateSection;
    public RelativeLayout othersRateSection;

    public String countryName = null;

    public Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);

        TextView countryNameText = findViewById(R.id.country_name);
        TextView countryCodeText = findViewById(R.id.country_code);
        // The no-argument Handler binds to the looper of the calling thread, which here is the
        // main thread, so posted runnables touch views safely.
        handler = new Handler();

        mobileRateText = findViewById(R.id.mobile_rate);
        landlineRateText = findViewById(R.id.landline_rate);
        smsRateText = findViewById(R.id.sms_rate);
        otherRateText = findViewById(R.id.other_rate);
        noServiceText = findViewById(R.id.no_service_text);

        rateSection = findViewById(R.id.rate_section);
        // The rate section stays hidden until a response is parsed.
        rateSection.setVisibility(View.GONE);

        mobileRateSection = findViewById(R.id.mobile_rate_section);
        landRateSection = findViewById(R.id.land_rate_section);
        smsRateSection = findViewById(R.id.sms_rate_section);
        othersRateSection = findViewById(R.id.others_rate_section);

        String username = UserPrefs.getUsername();

        // The map is keyed by the country code as a string, and an unknown code falls back to
        // "USA" on the next line.
        Country country = CountryData.countries.get("" + UserPrefs.getCountryCode());
        countryName = (country != null ? country.name : "USA");


        if (countryName == null) {
            AppLog.error("null country");
            finish();
            return;
        }

        countryNameText.setText(countryName);
        // The array order matters, because doInBackground reads the username from index 0 and the
        // country from index 1.
        new RateFetchTask().execute(new String[]{username, countryName});

        // The country code shown comes from an optional intent extra. For example, "44" is shown
        // as "(44)", and a missing extra hides the view.
        String countryCode = getIntent().getStringExtra("country_code");
        if (countryCode == null) {
            countryCodeText.setVisibility(View.GONE);
        } else {
            countryCodeText.setText(new Formatter().format("(%s)", countryCode).toString());
        }

        setTitle(getString(R.string.country));

    }


    /**
     * This method is static and takes the activity explicitly so RateResultRunnable can call it.
     * Each category keeps the smallest rate seen, and categories never filled are hidden.
     */
    public static void updateRates(XRateActivity xRateActivity, String rawRate) {


        String rateInfoList[];
        String rateInfo[];

        // The value 100000000.0 means no rate found, and any real rate below it replaces it.
        double mobileRate = 100000000.0;
        double landlineRate = 100000000.0;
        double smsRate = 100000000.0;
        double otherRate = 100000000.0;

        try {
            // A line such as "x,Mobile,0.05" splits into three fields; "mobile" is found in the
            // second, so mobileRate becomes 0.05 if that is lower than before.
            rateInfoList = rawRate.split("</br>");

            for (String anRateInfoList : rateInfoList) {
                if (anRateInfoList.equals(""))
                    continue;
                rateInfo = anRateInfoList.split(",");
                // Empty lines and lines without exactly three fields are skipped.
                if (rateInfo.length != 3)
                    continue;

                try {
                    // A non-numeric rate only skips its own line, because the inner catch keeps
                    // the loop going.
                    double rate = Double.parseDouble(rateInfo[2]);
                    // The checks run in order, so a category containing both "mobile" and "fixed"
                    // counts as mobile, and anything matching none of the three goes to other.
                    if (rateInfo[1].toLowerCase().contains("mobile")) {
                        if (rate < mobileRate)
                            mobileRate = rate;
                    } else if (rateInfo[1].toLowerCase().contains("fixed")) {
                        if (rate < landlineRate)
                            landlineRate = rate;
                    } else if (rateInfo[1].toLowerCase().contains("sms")) {
                        if (rate < smsRate)
                            smsRate = rate;
                    } else {
                        if (rate < otherRate)
                            otherRate = rate;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            xRateActivity.rateSection.setVisibility(View.VISIBLE);
            if (mobileRate != 100000000.0) {
                xRateActivity.mobileRateSection.setVisibility(View.VISIBLE);
                boolean usd;
                // Rates under 1.0 are shown in cents: 0.05 becomes "5.00 cents", while 1.5 stays
                // "1.50 dollar".
                if (mobileRate < 1.0d) {
                    mobileRate *= 100;
                    usd = false;
                } else {
                    usd = true;
                }
                xRateActivity.mobileRateText.setText((new StringBuilder()).append(new Formatter().format("%.2f ", new Object[]{Double.valueOf(mobileRate)}).toString()).append(usd ? "dollar" : "cents").toString());
            } else {
                xRateActivity.mobileRateSection.setVisibility(View.GONE);
            }
            if (landlineRate != 100000000.0) {
                xRateActivity.landRateSection.setVisibility(View.VISIBLE);
                boolean usd;
                if (landlineRate < 1.0d) {
                    landlineRate *= 100;
                    usd = false;
                } else {
                    usd = true;
                }
                xRateActivity.landlineRateText.setText((new StringBuilder()).append(new Formatter().format("%.2f ", new Object[]{Double.valueOf(landlineRate)}).toString()).append(usd ? "dollar" : "cents").toString());
            } else {
                xRateActivity.landRateSection.setVisibility(View.GONE);
            }
            if (smsRate != 100000000.0) {
                xRateActivity.smsRateSection.setVisibility(View.VISIBLE);
                boolean usd;
                if (smsRate < 1.0d) {
                    smsRate *= 100;
                    usd = false;
                } else {
                    usd = true;
                }
                xRateActivity.smsRateText.setText((new StringBuilder()).append(new Formatter().format("%.2f ", new Object[]{Double.valueOf(smsRate)}).toString()).append(usd ? "dollar" : "cents").toString());
            } else {
                xRateActivity.smsRateSection.setVisibility(View.GONE);
            }

            if (otherRate != 100000000.0) {
                xRateActivity.othersRateSection.setVisibility(View.VISIBLE);
                boolean dollar;
                if (otherRate < 1.0d) {
                    otherRate *= 100;
                    dollar = false;
                } else {
                    dollar = true;
                }
                xRateActivity.otherRateText.setText((new StringBuilder()).append(new Formatter().format("%.2f ", new Object[]{Double.valueOf(otherRate)}).toString()).append(dollar ? "dollar" : "cents").toString());
            } else {
                xRateActivity.othersRateSection.setVisibility(View.GONE);
            }

            // Scaling never turns a found rate into the no-rate value, so this is true only when
            // no line was usable, which overrides the section made visible above.
            if (mobileRate == 100000000.0 && landlineRate == 100000000.0
                    && smsRate == 100000000.0 && otherRate == 100000000.0) {
                xRateActivity.rateSection.setVisibility(View.GONE);
                xRateActivity.noServiceText.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            xRateActivity.rateSection.setVisibility(View.GONE);
            xRateActivity.noServiceText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Raw AsyncTask: the params arrive as the String array built in onCreate, and the result is
     * the response text or null.
     */
    public final class RateFetchTask extends AsyncTask {

        // owning activity, used by RateResultRunnable
        public final XRateActivity activity = XRateActivity.this;

        /**
         * This is set in onPreExecute and then dismissed and cleared by RateResultRunnable.
         */
        public ProgressDialog progressDialog = null;

        public final Object doInBackground(Object[] params) {
            String strArr[] = (String[]) params;

            String resp = null;
            HttpURLConnection httpConn = null;
            try {
                final URL localURL = new URL(CHECK_RATE_URL);
                URLConnection localURLConnection = localURL.openConnection();
                httpConn = (HttpURLConnection) localURLConnection;
                // Connecting and reading each give up after 20 seconds, and a timeout ends in the
                // generic catch with a null result.
                httpConn.setConnectTimeout(20000);
                httpConn.setReadTimeout(20000);

                HashMap<String, String> reqParaMap = new HashMap<>();
                reqParaMap.put("username", strArr[0]);
                reqParaMap.put("country", strArr[1]);


                String queries = QueryStringEncoder.encode(reqParaMap);

                httpConn.setDoOutput(true);
                httpConn.setRequestMethod("GET");
                // The declared length is the byte count of the query string, so the writer must
                // send exactly those bytes.
                httpConn.setFixedLengthStreamingMode(queries.getBytes().length);
                httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter writer = new PrintWriter(httpConn.getOutputStream());

                writer.print(queries);
                writer.close();

                // getResponseCode sends the request and waits for the status line.
                int status = httpConn.getResponseCode();
                Timber.d("HTTP status code " + status);
                if (status == HttpURLConnection.HTTP_OK) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                    StringBuilder stringBuffer = new StringBuilder();
                    try {
                        String line;
                        // Lines are joined without separators, so updateRates relies on the
                        // "</br>" markers inside the text to split records.
                        while ((line = reader.readLine()) != null) {
                            stringBuffer.append(line);
                        }
                    } finally {
                        reader.close();
                    }
                    // A non-200 status or any exception leaves resp null, which RateResultRunnable
                    // turns into the no-service view.
                    resp = stringBuffer.toString().trim();
                    Timber.d("Response before parsing " + resp);
                } else {
                    Timber.e("HTTP status code is not http ok!!!. status code : " + status);
                }

            } catch (ProtocolException e1) {
                e1.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                // The connection is released on every path, including failures.
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }

            return resp;

        }

        public final void onPostExecute(Object result) {
            super.onPostExecute((String) result);

            // This runs on the main thread and defers the UI update to the handler's next pass
            // instead of running it inline.
            handler.post(new RateResultRunnable(this, (String) result));
        }

        public final void onPreExecute() {
            super.onPreExecute();
            // An indeterminate dialog appears before the background work starts. It can be
            // cancelled with back, which does not stop the task.
            progressDialog = ProgressDialog.show(XRateActivity.this, "", getString(R.string.waiting_for_rate), true);
            progressDialog.setCancelable(true);
        }
    }
}
