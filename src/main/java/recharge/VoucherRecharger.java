/*
 * Performs a voucher recharge through a nonce-based exchange with a server. A background task
 * posts the user name to get a nonce and hashes nonce + user + secret with MD5. It then posts the
 * card number, the optional serial, that hash and the nonce as a form. Server replies are
 * comma-separated (or "<br/>"-separated) name=value pairs, read by position, and the first value
 * is a numeric status code. A reply of 110 with a second value resends the recharge once with that
 * new nonce. On the UI thread the final code becomes an alert or toast, and a network-failure code
 * (1125) makes the outer object start a new delayed task, at most ten times, sharing retryCount
 * and successMessage across tasks.
 */
package recharge;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.profile.MyProfileActivity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import android.app.Activity;
import com.elvalio.itelmobiledialer.util.QueryStringEncoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

import httpentity.EntityUtils;

import http.form.UrlEncodedFormEntity;

import timber.log.Timber;

/**
 * Holds the request values and the state that outlives a single RechargeTask: each retry task is
 * built from these outer fields, not from the fields of the task that failed.
 */
public final class VoucherRecharger {
    /**
     * Counts automatic retries after result 1125; it is only incremented, in onPostExecute, and
     * retrying stops once it reaches 10.
     */
    public int retryCount;

    /**
     * serverUrl, userName, txnId, cardNo, cardSerial and secretKey are read again by onPostExecute
     * to build an identical retry task.
     */
    public String serverUrl;
    public String userName;
    public String txnId;
    public String cardNo;
    public String cardSerial;
    public String secretKey;
    public Context context;

    /**
     * Filled by rechargeByCardHttpPost from the second response value (when that value is not a
     * fresh nonce); written on the background thread and read in onPostExecute for codes 118 and
     * 119.
     */
    public String successMessage;

    /**
     * The context is used for dialogs, strings and toasts; when a success alert is confirmed it is
     * cast to Activity and finished, so it must be an Activity on those paths.
     */
    public VoucherRecharger(Context context, String serverUrl, String userName, String txnId,
                            String cardNo, String cardSerial, String secretKey) {
        this.context = context;
        this.retryCount = 0;
        this.serverUrl = serverUrl;
        this.userName = userName;
        this.txnId = txnId;
        this.cardNo = cardNo;
        this.cardSerial = cardSerial;
        this.secretKey = secretKey;
    }

    /*
     * Requests a nonce for the given user from the server.
     */
    public static NonceResponse getNonce(VoucherRecharger rc, String uri, String user) {
        Timber.d("**********Inside get nonce new************");
        NonceResponse response = new NonceResponse();

        HttpResponse httpResponse = null;
        HttpClient httpManager = new DefaultHttpClient();
        try {
            HttpPost httpRequest = new HttpPost(uri);

            Timber.d("Sending nonce request to server: " + uri);

            ArrayList params = new ArrayList<>(1);
            params.add(new BasicNameValuePair("user", user));
            httpRequest.setEntity(new UrlEncodedFormEntity(params, null));
            HttpResponse httpResponse1 = httpManager.execute(httpRequest);
            httpResponse = httpResponse1;
        } catch (Exception e) {
            Timber.e("Exception while http execute of get nonce - " + e);
            e.printStackTrace();
            // The connection manager is released before the early null return; past this block the
            // finally at the end does the release.
            httpManager.getConnectionManager().shutdown();
            return null;
        }

        // With no entity the fresh response keeps its defaults (statusCode 0, nonce null);
        // doInBackground treats a non-positive code as 1125, which triggers a retry.
        if (httpResponse.getEntity() == null) {
            Timber.d("responseEntity is null");
            httpManager.getConnectionManager().shutdown();
            return response;
        }

        try {
            String resp = EntityUtils.getString(httpResponse.getEntity());
            Timber.i("Response before parsing:\n " + resp.trim());

            // Only the values are kept, in order; the names in the pairs are ignored, so the
            // server must send the status first and the nonce second.
            String[] mRSA = rc.parseResponseLines(resp.trim());

            if (mRSA != null) {
                // One value means a bare status code with no nonce. Three or more values fall
                // through to the return below with statusCode still 0 and nonce null.
                if (mRSA.length == 1) {
                    // A non-numeric code throws NumberFormatException; the generic catch logs it
                    // and the method returns null after the finally.
                    response.statusCode = Integer.parseInt(mRSA[0]);
                    response.nonce = null;
                    return response;
                } else if (mRSA.length == 2) {
                    response.statusCode = Integer.parseInt(mRSA[0]);
                    response.nonce = mRSA[1];
                }
                return response;
            } else {
                response.statusCode = -1;
                response.nonce = null;
                Timber.d("Response can not be parsed properly");
                return response;
            }
        } catch (ParseException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Timber.e("Exception while parsing nonce response - " + e);
        } finally {
            // Runs after the returns inside the try as well, so the client is shut down on every
            // path that reaches the parsing block.
            httpManager.getConnectionManager().shutdown();
        }

        return null;
    }

    /**
     * Concatenates nonce, user and secret in that order, hashes the UTF-8 bytes with MD5 and
     * returns the 16-byte digest as 32 lowercase hex characters.
     */
    public static String computeMd5(VoucherRecharger recharger, String nonce, String user, String secret) {
        String string = nonce + user + secret;
        Timber.d("Computing md5 of nonce, user and secret");
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes("UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        byte[] digestbytes = digest.digest();
        StringBuffer hexString = new StringBuffer();

        for (int i = 0; i < digestbytes.length; i++) {
            // Adding 0x100 forces a three-digit hex string and substring(1) keeps the last two,
            // which preserves leading zeros: byte 0x0a becomes "10a" and then "0a".
            final String hex = Integer.toString((digestbytes[i] & 0xff) + 0x100, 16).substring(1);
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Splits on "<br/>" when present, otherwise on commas. Each part must split on "=" into
     * exactly two pieces, and the trimmed second piece is kept. Any other part makes the whole
     * result null; that includes a value containing "=" and an empty body (one empty part).
     * Example: "code=118, msg=Done" gives ["118","Done"].
     */
    public static String[] parseResponse(VoucherRecharger rc, String response) {
        Timber.d("Trying to parse server response");
        String[] nameValuePairs = null;

        if (response.contains("<br/>")) {
            nameValuePairs = response.split("<br/>");
        } else {
            nameValuePairs = response.split(",");
        }

        String[] value = new String[nameValuePairs.length];

        for (int i = 0; i < nameValuePairs.length; i++) {
            String[] nv = nameValuePairs[i].split("=");
            if (nv.length != 2) {
                value = null;
                break;
            }

            Timber.d(nameValuePairs[i].trim());
            value[i] = nv[1].trim();
            Timber.d("RechargeByCard parsed response:  " + value[i]);
        }
        return value;
    }

    /**
     * Comma-only variant used for nonce replies; unlike parseResponse, values are not trimmed. So
     * "code= 110" yields " 110", which Integer.parseInt in getNonce rejects.
     */
    public final String[] parseResponseLines(String response) {
        Timber.d("Trying to parse server response");
        String[] nameValuePairs = null;

        nameValuePairs = response.split(",");

        String[] value = new String[nameValuePairs.length];

        for (int i = 0; i < nameValuePairs.length; i++) {
            String[] nv = nameValuePairs[i].split("=");
            if (nv.length != 2) {
                value = null;
                break;
            }

            Timber.d(nameValuePairs[i].trim());
            value[i] = nv[1];
        }
        return value;
    }

    /**
     * Maps server status codes to symbolic names for logging only; any other code, including the
     * local codes 1125 to 1128, gives null.
     */
    public static String getResponseMessage(VoucherRecharger rc, int responseCode) {
        String responseDes = null;
        switch (responseCode) {
            case 110:
                responseDes = "RESPONSE_NEW_NONCE_CREATED";
                break;
            case 109:
                responseDes = "RESPONSE_INVALID_USER";
                break;
            case 108:
                responseDes = "RESPONSE_INVALID_PASSWORD";
                break;
            case 101:
                responseDes = "RESPONSE_INTERNAL_SERVER_ERROR";
                break;
            case 0:
                responseDes = "RESPONSE_ONLINE_PAYMENT_SUCCESSFUL";
                break;
            case 114:
                responseDes = "RESPONSE_ONLINE_PAYMENT_INVALID_PARAM";
                break;
            case 105:
                responseDes = "RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM";
                break;
            case 106:
                responseDes = "RESPONSE_INVALID_NONCE";
                break;
            case 103:
                responseDes = "RESPONSE_ONLINE_PAYMENT_INVALID_PIN";
                break;
            case 124:
                responseDes = "RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED";
                break;
            case 125:
                responseDes = "RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST";
                break;
            case 118:
                responseDes = "RESPONSE_PAYMENT_SUCCESSFUL";
                break;
            case 119:
                responseDes = "RESPONSE_INVALID_SERIAL_CARD_NO";
                break;
            case 120:
                responseDes = "RESPONSE_PAYMENT_FAILURE";
                break;
            case 121:
                responseDes = "RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE";
                break;
            case 122:
                responseDes = "RESPONSE_RECHARGE_HISTORY_FOUND";
                break;
        }
        return responseDes;
    }

    /**
     * AsyncTask with raw types: the execute arguments must be a String[] of {cardNo, cardSerial},
     * and the result is an Integer code. As an inner class it reads and writes the outer object's
     * fields, and its progress dialog is shown in onPreExecute and dismissed in onPostExecute.
     */
    public final class RechargeTask extends AsyncTask {
        public ProgressDialog progressDialog;
        /**
         * True for tasks made with the seven-argument constructor; doInBackground then waits four
         * seconds before contacting the server.
         */
        public boolean retryEnabled;
        public String url;
        public String user;
        public String secret;
        public String txnId;

        /**
         * Used for the first attempt: no delay before the nonce request.
         */
        public RechargeTask(String url, String user, String secret, String txnId) {
            this.url = url;
            this.user = user;
            this.secret = secret;
            this.txnId = txnId;
            retryEnabled = false;
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle(context.getString(R.string.processing));
            progressDialog.setMessage(context.getString(R.string.please_wait));
        }

        /**
         * Used by onPostExecute for automatic retries; it sets retryEnabled so the new task pauses
         * before starting.
         */
        public RechargeTask(String url, String user, String secret, String txnId, int paymenType,
                            boolean enableRetry, Object attributes) {
            this.url = url;
            this.user = user;
            this.secret = secret;
            this.txnId = txnId;
            retryEnabled = true;
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle(context.getString(R.string.processing));
            progressDialog.setMessage(context.getString(R.string.please_wait));
        }

        /**
         * Try to recharge by given cardno, cardserial, password and nonce.
         *
         * @param cardNo
         * @param cardSerial
         * @param pswd
         * @param nonce
         * @return Integer repCode.
         */
        public final int rechargeByCardHttpPost(String cardNo, String cardSerial, String pswd, String nonce) {
            Timber.d("*******Inside rechargeRequestByCardHttpPost*******");

            int repCode = -1;
            URL obj = null;
            try {
                Timber.d("Provided Card serial " + cardSerial);
                obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setConnectTimeout(20000);
                con.setReadTimeout(60000);

                String urlParameters = "";
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("user", user);
                hashMap.put("password", pswd);
                hashMap.put("nonce", nonce);
                hashMap.put("type", "recharge");
                hashMap.put("txnID", txnId);
                hashMap.put("paymentType", String.valueOf(1));
                // The serial is optional; when null the field is left out of the form rather than
                // sent empty.
                if (cardSerial != null) {
                    hashMap.put("cardSerial", cardSerial);
                }
                hashMap.put("cardNo", cardNo);

                urlParameters = QueryStringEncoder.encode(hashMap);

                con.setDoOutput(true);
                con.setRequestMethod("POST");
                // The declared length is the byte count in the platform default charset, and
                // PrintWriter on the raw stream uses the same charset, so the body written matches
                // the declared length.
                con.setFixedLengthStreamingMode(urlParameters.getBytes().length);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(con.getOutputStream());
                out.print(urlParameters);
                out.close();
                // Reading the status code completes the request; any I/O failure here reaches the
                // outer catch and becomes 1125.
                int responseCode = con.getResponseCode();
                Timber.d("HTTP status code " + responseCode);
                String freshNonce = "";

                // Any other status leaves repCode at -1 and freshNonce empty, so no resend happens
                // and -1 reaches the default alert.
                if (responseCode == HttpURLConnection.HTTP_OK) // success
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    String resp = response.toString().trim();
                    Timber.d("Response before parsing " + resp);

                    try {
                        Timber.d("Response before parsing " + resp.trim());
                        String[] mRSA = parseResponse(VoucherRecharger.this, resp.trim());
                        if (mRSA != null) {
                            // A non-numeric first value throws NumberFormatException, which the
                            // catch turns into 1126.
                            repCode = Integer.parseInt(mRSA[0]);
                            if (mRSA.length > 1) {
                                // Code 110 with a second value means the server issued a new
                                // nonce, so that value is kept for the resend instead of being
                                // shown to the user.
                                if (repCode == 110) {
                                    freshNonce = mRSA[1].trim();
                                } else {
                                    successMessage = mRSA[1].trim();
                                    Timber.d("RechargeByCardSuccessfulMessage: " + successMessage);
                                }
                            }
                        } else {
                            freshNonce = "";
                            // An unparseable body is reported as 1128, which onPostExecute shows
                            // as a support message.
                            repCode = REFUND_INSUFFICIENT_BALANCE;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        return PARSE_EXCEPTION;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return PARSE_EXCEPTION;
                    }
                } else {
                    Timber.e("HTTP status code is not http ok!!!. status code : " + responseCode);
                }

                // The first connection is closed before a second one is opened for the resend.
                con.disconnect();

                // Now see if we got fresh nonce or not. If so, then repeat
                // rechargeHttpPost again
                if (!TextUtils.isEmpty(freshNonce)) {
                    Timber.d("Got new nonce: " + freshNonce + " Sending request again with new nonce");

                    obj = new URL(url);
                    con = (HttpURLConnection) obj.openConnection();
                    con.setConnectTimeout(20000);
                    con.setReadTimeout(60000);

                    // The new nonce is hashed with the same user and secret, exactly as
                    // doInBackground hashed the first nonce.
                    String md5Pwd = computeMd5(VoucherRecharger.this, freshNonce, user, secret);
                    hashMap = new HashMap<String, String>();
                    hashMap.put("user", user);
                    hashMap.put("password", md5Pwd);
                    hashMap.put("nonce", freshNonce);
                    hashMap.put("type", "recharge");
                    hashMap.put("paymentType", String.valueOf(1));
                    if (cardSerial != null) {
                        hashMap.put("cardSerial", cardSerial);
                    }
                    hashMap.put("cardNo", cardNo);

                    urlParameters = QueryStringEncoder.encode(hashMap);

                    con.setDoOutput(true);
                    con.setRequestMethod("POST");
                    con.setFixedLengthStreamingMode(urlParameters.getBytes().length);
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    out = new PrintWriter(con.getOutputStream());
                    out.print(urlParameters);
                    out.close();
                    responseCode = con.getResponseCode();
                    Timber.d("HTTP status code " + responseCode);

                    if (responseCode == HttpURLConnection.HTTP_OK) // success
                    {
                        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String inputLine;
                        StringBuilder response = new StringBuilder();
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();
                        String resp = response.toString().trim();
                        Timber.d("Response before parsing " + resp);

                        try {
                            Timber.d("Response before parsing " + resp.trim());
                            // On the resend, any second value is treated as a message, since no
                            // further nonce is followed.
                            String[] mRSA = parseResponse(VoucherRecharger.this, resp.trim());
                            if (mRSA != null) {
                                repCode = Integer.parseInt(mRSA[0]);
                                if (mRSA.length > 1) {
                                    successMessage = mRSA[1].trim();
                                    Timber.d("RechargeByCardSuccessfulMessage: " + successMessage);
                                }
                            } else {
                                repCode = REFUND_INSUFFICIENT_BALANCE;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                            Timber.e("Exeption during parsing -" + e);
                            return PARSE_EXCEPTION;
                        } catch (Exception e) {
                            e.printStackTrace();
                            Timber.e("Exeption during ... -" + e);
                            return PARSE_EXCEPTION;
                        }
                    } else {
                        Timber.e("HTTP status code is not http ok!!!. status code : " + responseCode);
                    }

                    con.disconnect();
                }
            } catch (Exception ec) {
                Timber.e("Exeption during httpExecute of rechargeRequestByCardHttpPost -" + ec);
                return HTTP_EXCEPTION;
            }

            return repCode;
        }

        /**
         * Local result codes kept above the server's codes so the two ranges do not collide;
         * onPostExecute matches 1125 by its literal value.
         */
        private static final int HTTP_EXCEPTION = 1125;
        // Parse exception
        private static final int PARSE_EXCEPTION = 1126;
        private static final int REFUND_COULD_NOT_FIND_TRX = 1127;
        private static final int REFUND_INSUFFICIENT_BALANCE = 1128;

        @Override
        public final Object doInBackground(Object... params0) {
            String[] cardParams = (String[]) params0;
            if (retryEnabled == true) {
                try {
                    // Delays retry attempts by four seconds so repeated network failures are not
                    // retried back to back.
                    Thread.sleep(4000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            int responseCode = -1;
            Timber.d("Response Code: " + responseCode + " uri: " + url);

            try {
                // When url, user or secret is null nothing is sent, and -1 is returned, shown as
                // "Please contact support(-1)".
                if (url != null && user != null && secret != null) {
                    NonceResponse nonceRespose = getNonce(VoucherRecharger.this, url, user);
                    if (nonceRespose != null) {
                        Timber.d("Status Code :" + nonceRespose.statusCode + " Nonce :" + nonceRespose.nonce);
                        Timber.d("Response code : " + nonceRespose.statusCode + " Description : "
                                + getResponseMessage(VoucherRecharger.this, nonceRespose.statusCode));

                        // Without a nonce, a positive status from the nonce request (for example
                        // 109 for an invalid user) is reported as is. A status of 0 or -1, meaning
                        // an empty or unparseable reply, becomes 1125 and so triggers a retry.
                        if (nonceRespose.nonce != null) {
                            String md5 = computeMd5(VoucherRecharger.this, nonceRespose.nonce, user, secret);
                            responseCode = rechargeByCardHttpPost(cardParams[0], cardParams[1], md5, nonceRespose.nonce);
                            Timber.d("Response code : " + responseCode + " Description : "
                                    + getResponseMessage(VoucherRecharger.this, responseCode));
                        } else {
                            responseCode = nonceRespose.statusCode > 0 ? nonceRespose.statusCode : HTTP_EXCEPTION;
                        }
                    } else {
                        // A null from getNonce means the request or its parsing failed, so it is
                        // treated as a network failure and retried.
                        responseCode = HTTP_EXCEPTION;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                responseCode = HTTP_EXCEPTION;
            }

            return responseCode;
        }

        @Override
        public final void onPostExecute(Object result) {
            Integer rCode = (Integer) result;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // This local flag reuses the constant's name but only holds whether to retry: with
            // retryCount at 10, a 1125 result skips the retry and shows the network alert.
            boolean HTTP_EXCEPTION = retryCount < 10 && rCode == 1125;
            if (HTTP_EXCEPTION) {
                retryCount++;
                // The retry is built from the outer object's fields, not this task's url, user and
                // secret.
                RechargeTask recharge = new RechargeTask(serverUrl, userName, secretKey, txnId, 1,
                        true, null);
                // The arguments are wrapped in an explicit String[] so the cast in doInBackground
                // holds.
                recharge.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{cardNo, cardSerial});
            } else {
                switch (rCode) {
                    case 101:
                        showAlert(context.getString(R.string.card_recharge_failed), "Please contact support(101)", false);
                        break;
                    case 1125:
                        showAlert(context.getString(R.string.card_recharge_failed), "There was a network issue. Please try again", false);
                        break;
                    case PARSE_EXCEPTION:
                        showAlert(context.getString(R.string.card_recharge_failed), "Please contact support(Parse Exception)", false);
                        break;
                    case REFUND_COULD_NOT_FIND_TRX:
                        showAlert(context.getString(R.string.card_recharge_failed), "Please contact support(1126)", false);
                        break;
                    case REFUND_INSUFFICIENT_BALANCE:
                        showAlert(context.getString(R.string.card_recharge_failed), "Please contact support(1128)", false);
                        break;
                    // Code 0 is treated as success and finishes the activity once the alert is
                    // confirmed.
                    case 0:
                        showAlert("Success", "Purchase successful", true);
                        if (context instanceof MyProfileActivity) {

                        }
                        break;
                    case 114:
                        showAlert(context.getString(R.string.card_recharge_failed), "Please contact support(114)", false);
                        break;
                    case 105:
                        showAlert(context.getString(R.string.card_recharge_failed), "Please contact support(105)", false);
                        break;
                    case 109:
                        showAlert(context.getString(R.string.card_recharge_failed), "Please contact support(109)", false);
                        break;
                    case 108:
                        showAlert(context.getString(R.string.card_recharge_failed), "Please contact support(108)", false);
                        break;
                    case 103:
                        showAlert(context.getString(R.string.card_recharge_failed), "Please contact support(103)", false);
                        break;
                    case 124:
                        showAlert(context.getString(R.string.card_recharge_failed), "Please contact support(124)", false);
                        break;
                    case 125:
                        showAlert(context.getString(R.string.card_recharge_failed), "Please contact support(125)", false);
                        break;
                    case 118:
                        // Shows the server's message from the reply when one was stored, otherwise
                        // the localized success text.
                        if (successMessage == null) {
                            showAlert("Success", context.getString(R.string.card_recharge_successfull), true);
                        } else {
                            showAlert("Success", successMessage, true);
                        }
                        break;
                    case 119:
                        // An empty message or the server's invalid-card key gives the full "check
                        // the number" text; any other message gives the shorter text, and the
                        // server's message itself is not shown.
                        if (TextUtils.isEmpty(successMessage)) {
                            showAlert(context.getString(R.string.card_recharge_failed), "The voucher number is invalid. Please check the number " +
                                    "and try again", false);
                        } else {
                            if (successMessage.equals("error.CardRecharge.invalidSerialCardNo")) {
                                showAlert(context.getString(R.string.card_recharge_failed), "The voucher number is invalid. Please check the number " +
                                        "and try again", false);
                            } else {
                                showAlert(context.getString(R.string.card_recharge_failed), "The voucher number is invalid.", false);
                            }
                        }
                        break;
                    case 120:
                        showAlert(context.getString(R.string.card_recharge_failed), "This voucher is already used. Please contact customer " +
                                "support", false);
                        break;
                    // Reached when the nonce request returned a bare 110 or the resend returned
                    // 110 again; no alert is shown and the activity stays open.
                    case 110:
                        break;
                    // 121 and 122 are shown as toasts; no alert is built, so nothing finishes the
                    // activity.
                    case 121:
                        Toast.makeText(context, "Number of Recharge count not within valid range",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 122:
                        Toast.makeText(context, "Recharge History found", Toast.LENGTH_SHORT).show();
                        break;
                    case 130:
                        showAlert(context.getString(R.string.card_recharge_failed), "Please contact support("
                                + rCode + ")", false);
                        break;
                    case 131:
                        showAlert(context.getString(R.string.card_recharge_failed), "Please contact support("
                                + rCode + ")", false);
                        break;
                    case 132:
                        showAlert(context.getString(R.string.card_recharge_failed), "Please contact support("
                                + rCode + ")", false);
                        break;
                    case 133:
                        showAlert(context.getString(R.string.card_recharge_failed), "Please contact support("
                                + rCode + ")", false);
                        break;
                    // Also covers -1 (non-200 status or missing url, user or secret), which shows
                    // as "Please contact support(-1)".
                    default:
                        showAlert(context.getString(R.string.card_recharge_failed),  "Please contact support(" + rCode + ")", false);
                        break;
                }
            }
        }

        @Override
        public final void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        /**
         * Builds an alert with a single OK button. When isFinish is true, clicking OK casts the
         * outer context to Activity and finishes it; dismissing the dialog another way leaves the
         * activity open.
         */
        public final void showAlert(String title, String message, final boolean isFinish) {
            AlertDialog.Builder builder = new AlertDialog.Builder(VoucherRecharger.this.context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(context.getString(R.string.ok_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isFinish) {
                                ((Activity) context).finish();
                            }
                        }
                    });
            builder.show();
        }
    }

    /**
     * Holder for a nonce reply; fields left unset stay at statusCode 0 and nonce null, which
     * callers read as "no nonce".
     */
    public static final class NonceResponse {
        public int statusCode;
        public String nonce;
    }
}
