/*
 * Shows the user's recharge history, fetched on a background thread with a two-step nonce exchange
 * against the server's addFundAPI.jsp endpoint. onCreate checks for a connected network, starts
 * RechargeHistoryLoader and sets ReportAdapter over the shared records list. The loader posts UI
 * work to the activity's main-thread Handler and reports outcomes through onRequestResult: 1 and 2
 * for failed first and second requests, 3 for an unexpected response, 4 for success. Records are
 * added to the list and sorted only inside posted Runnables, so the adapter's data changes on the
 * main thread.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ui.adapter.ReportAdapter;

import callback.ChatSelectionListener;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.LoadingDialog;

import app.prefs.DateStringComparator;
import app.prefs.UserPrefs;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;

import util.LogFormatter;

import timber.log.Timber;

public class ReportActivity extends AppCompatActivity implements ChatSelectionListener,View.OnClickListener {
    public ListView reportListView;
    public ReportAdapter reportAdapter;
    /**
     * The loader and the adapter share this list. It is modified only inside Runnables posted to
     * handler, keeping changes on the main thread where the adapter reads them.
     */
    public ArrayList<DateStringComparator> records = new ArrayList<>();
    public LinearLayout noDataLayout;

    /**
     * Created during construction on the main thread, so it binds to the main looper and its posts
     * run on the UI thread.
     */
    public Handler handler=new Handler();
    public String username;
    public String password;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_report);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.back);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.report));
        }
        noDataLayout=(LinearLayout)findViewById(R.id.noDataAvailable);
        noDataLayout.setVisibility(View.GONE);
        // The username is read straight from the preferences file and the password from UserPrefs.
        // The loader sends both to the server.
        username = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("username", "");
        password = UserPrefs.getPassword();
        // The adapter wraps the same records list, so new entries appear only after
        // notifyDataSetChanged in onRequestResult.
        reportAdapter= new ReportAdapter(this, getLayoutInflater(), records);
        reportListView = findViewById(R.id.list_report);

        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // connected if any network reports the CONNECTED state
        boolean connection = false;
        // Any network in the CONNECTED state counts as online. With none, the loader is not
        // started, only a toast is shown, and the list stays empty.
        if (conMgr != null) {
            NetworkInfo[] networkInfos = conMgr.getAllNetworkInfo();
            if (networkInfos != null) {
                for (int i = 0; i < networkInfos.length; i++) {
                    if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        connection = true;
                        break;
                    }
                }
            }
        }
        if (connection) {
            // The loader's constructor runs here on the main thread and posts the progress task to
            // handler before the thread starts.
            new Thread(new RechargeHistoryLoader(this, handler, username, password, records, this)).start();
        }
        else
            Toast.makeText(this, "No active internet connection", Toast.LENGTH_SHORT).show();
        // This still runs before any record update, because updates are posted to handler and
        // execute only after onCreate returns.
        reportListView.setAdapter(reportAdapter);
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onClick(View view) {
        switch(view.getId())
        {
            default:
                break;
        }
    }
    @Override
    public final void onRequestResult(int resultCode) {
        switch (resultCode) {
            case 1: {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ReportActivity.this, "Timeout.Please try again later", Toast.LENGTH_SHORT).show();
                    }
                });
                Timber.d("First request failed");
                break;
            }

            case 2: {

                Timber.d("Second Request failed");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ReportActivity.this, "Timeout.Please try again later", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            }

            case 3: {
                Timber.d("Parse Failure");
                break;
            }

            case 4: {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The loader posts its addAll to the same handler before reporting 4, so
                        // that Runnable runs first and the sort sees the new records.
                        Collections.sort(records, new DateStringComparator());
                        reportAdapter.notifyDataSetChanged();
                        if(records.size()==0)
                            noDataLayout.setVisibility(View.VISIBLE);
                    }
                });
                break;
            }
        }
    }

    /**
     * Runs the history fetch off the main thread. It first requests a nonce, then answers with an
     * MD5 hex digest of nonce, username and password, and parses the second response into records.
     * Each of its return statements dismisses the progress dialog and reports one result code.
     */
    public final class RechargeHistoryLoader implements Runnable {
        public Handler handler;
        public ChatSelectionListener resultListener;

        public LoadingDialog progressDialog;
        public ArrayList<DateStringComparator> records;
        public String username;
        public String password;

        /**
         * The constructor posts ShowProgressTask, given this loader and the context. run later
         * posts progressDialog.show() to the same handler, so the show is queued after that task.
         */
        public RechargeHistoryLoader(Context context, Handler handler, String userName, String pass, ArrayList<DateStringComparator> chatEntries, ChatSelectionListener listener) {
            records = chatEntries;
            resultListener = listener;
            username = userName;
            password = pass;
            this.handler = handler;
            handler.post(new ShowProgressTask(this, context));
        }
        @Override
        public final void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.show();
                }
            });
            HttpParams httpParameters = new BasicHttpParams();
            // Connect and read timeouts are both 10000 ms. Exceeding either throws, which is
            // reported as code 1 or 2.
            httpParameters.setIntParameter("http.connection.timeout" /* CoreConnectionPNames.CONNECTION_TIMEOUT */, 10000);
            httpParameters.setIntParameter("http.socket.timeout" /* CoreConnectionPNames.SO_TIMEOUT */, 10000);

            String userName = username;
            String pass = password;
            // The first request carries the plain password and an empty nonce. Its response must
            // supply the nonce used in the second request.
            String firstUrl = DialerService.baseUrl + "/api/addFundAPI.jsp?type=rechargeHistory&historyCount=5&user=" + userName + "&password=" + pass + "&nonce=";
            // The logged copy masks the password by replacing that URL segment.
            Timber.e(LogFormatter.format("first Url = ", firstUrl.replace("&password=" + pass + "&nonce=", "&password=****&nonce=")));
            String firstResponse = "";


            HttpClient firstClient = new DefaultHttpClient(httpParameters);
            HttpGet firstRequest = new HttpGet(firstUrl);
            try {
                InputStream firstClientContent = firstClient.execute(firstRequest).getEntity().getContent();
                BufferedReader firstClientReader = new BufferedReader(new InputStreamReader(firstClientContent));
                String line;

                while ((line = firstClientReader.readLine()) != null) {
                    // Lines are joined without separators, so a multi-line response becomes one
                    // string before it is split.
                    firstResponse += line;
                }
                firstClientReader.close();

            } catch (Exception e) {
                e.printStackTrace();
                // The connection manager is shut down before reporting, releasing the client's
                // connections.
                firstClient.getConnectionManager().shutdown();
                dismissProgress();
                resultListener.onRequestResult(1);
                return;
            }

            // The first field must contain exactly the digits 110 once non-digits are removed. The
            // nonce is whatever follows the first "=" in the second field. Example:
            // "result=110,nonce=abc123" gives nonce "abc123".
            String[] firstResponseArray = firstResponse.split(",");

            if (firstResponseArray[0].replaceAll("[^0-9]", "").equals("110")) {

                // A 110 response with no second field falls through to the code 3 path below.
                if (firstResponseArray.length > 1) {
                    String nonce = firstResponseArray[1].substring(firstResponseArray[1].indexOf("=") + 1);
                    Timber.e(LogFormatter.format("Nonce= ", nonce));

                    String StringToBeMD5 = nonce + userName + pass;
                    Timber.d(LogFormatter.format("String to be md5 ", nonce + userName + "****"));

                    MessageDigest digester = null;
                    try {
                        digester = MessageDigest.getInstance("MD5");
                        digester.update(StringToBeMD5.getBytes("UTF-8"));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    byte[] bytes = digester.digest();

                    StringBuffer hexString1 = new StringBuffer();
                    for (int i = 0; i < bytes.length; i++) {
                        // Adding 0x100 before conversion forces three hex digits, and substring(1)
                        // drops the leading 1, leaving two lowercase digits per byte. Example:
                        // byte 0x0a becomes 0x10a, then "10a", then "0a".
                        hexString1.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
                    }
                    String md5 = hexString1.toString();
                    Timber.e(LogFormatter.format("md5= ", md5));

                    StringBuilder builder = new StringBuilder();
                    // The second request asks for 50 entries instead of 5. It sends the digest in
                    // place of the password and echoes the nonce back.
                    builder.append(DialerService.baseUrl)
                            .append("/api/addFundAPI.jsp?type=rechargeHistory&historyCount=50&user=")
                                    .append(userName).append("&password=").append(md5).append("&nonce=")
                                            .append(nonce);
                    String secondUrl = builder.toString();
                    Timber.e(LogFormatter.format("second url is ", secondUrl));

                    String secondResponse = "";
                    HttpGet secondRequest = new HttpGet(secondUrl);
                    try {
                        // The same client is reused and is shut down only after this request
                        // completes or fails.
                        InputStream secondContent = firstClient.execute(secondRequest).getEntity().getContent();
                        BufferedReader secondReader = new BufferedReader(new InputStreamReader(
                                secondContent));
                        String s2;
                        while ((s2 = secondReader.readLine()) != null) {
                            secondResponse += s2;
                        }
                        secondReader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        dismissProgress();
                        firstClient.getConnectionManager().shutdown();
                        resultListener.onRequestResult(2);
                        Timber.e("Exception: " + e);
                        return;
                    }

                    Timber.e(LogFormatter.format("second response is", secondResponse));
                    firstClient.getConnectionManager().shutdown();
                    boolean status = false;

                    final ArrayList<DateStringComparator> chatEntries1 = new ArrayList<>();
                    String response2 = secondResponse;

                    // The response is split on <br>. In the first segment, the second
                    // "="-separated field must equal "122". Segment 1 is skipped, and every
                    // segment from index 2 is one record.
                    String[] locRecords = response2.split("<br>");

                    String[] resultParts = locRecords[0].split("=");
                    // A first segment without "=" yields an empty code, which leads to result 3.
                    String resultCode = resultParts.length > 1 ? resultParts[1] : "";

                    Timber.i("--------> storing values for listType = 0");
                    if (resultCode.equals("122")) {
                        // records start at the third line of the response
                        for (int i = 2; i < locRecords.length; i++) {
                            DateStringComparator item = new DateStringComparator();
                            // Each record line needs at least five comma-separated fields.
                            // Example: "t,n,555,x,y" gives timestamp t, name n, number 555 and
                            // type y.
                            String[] tokens = locRecords[i].split(",");

                            item.timestamp = tokens[0];
                            item.name = tokens[1];
                            item.number = tokens[2];
                            String skippedColumn = tokens[3];
                            item.type = tokens[4];

                            chatEntries1.add(item);
                        }
                        Timber.e(new StringBuilder().append(chatEntries1.size()).toString());
                        status=true;
                    }

                    if(status) {
                        dismissProgress();
                        // The records are appended on the main thread. The onRequestResult(4) call
                        // then queues the sort and refresh behind this post.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                records.addAll(chatEntries1);
                            }
                        });
                        resultListener.onRequestResult(4);
                        return;
                    }
                    else {
                        dismissProgress();
                        resultListener.onRequestResult(3);
                        return;
                    }
                }
            }
            // Reached when the first response lacks code 110 or has no second field. Here the
            // result is reported before the dismissal is posted.
            firstClient.getConnectionManager().shutdown();
            resultListener.onRequestResult(3);
            dismissProgress();
            return;
        }

        /**
         * progressDialog is touched only on the handler's thread. Dismissal is posted, so it runs
         * after the earlier show post.
         */
        public final void dismissProgress() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }

            /*
         fetch transaction history
         first an api call is made for an authentication
*/
    }

}
