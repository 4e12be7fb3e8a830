/*
 * Uploads a file as a multipart POST, with the sender's credentials and the target user and group,
 * and reads back a text reply. uploadFile builds an UploadBody so that progress reaches the
 * callback while the body is written. It then parses a 200 reply with parseResponse. The first
 * field becomes the returned status, and when present the second or third field is stored in the
 * public fileName field for the caller to read afterwards. Every other outcome returns -1.
 */
package app.transfer;

import com.elvalio.itelmobiledialer.profile.FileTransferTask;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import timber.log.Timber;

public final class UploadHelper {

    /**
     * Set only by a successful two- or three-field reply; otherwise it keeps the value from an
     * earlier call on the same instance, which starts as "".
     */
    public String fileName = "";

    /**
     * Returns -1 for a non-200 status, a reply that cannot be parsed, a reply with more than three
     * fields, or any exception, all of which are caught and logged. The connection is disconnected
     * in finally.
     */
    public final int uploadFile(String url, String user, String password, String nonce, String username,
                                String groupName, String path, String callerId, FileTransferTask.UploadCallback callback) {
        Timber.e("*******Inside upload file HttpURLConnection *******");
        HttpURLConnection connection = null;
        int statuscode = -1;
        try {

            URL serverUri = new URL(url);
            connection = (HttpURLConnection) serverUri.openConnection();
            // Connect and read timeouts of 60 seconds each.
            connection.setConnectTimeout(60 * 1000);
            connection.setReadTimeout(60 * 1000);
            long fileLength = 0;
            // With a null path no file part is added and the progress total stays 0, so percentOf
            // reports "0".
            if (path != null) {
                File sourceFile = new File(path);
                fileLength = sourceFile.length();
                Timber.e("" + fileLength);
            }

            UploadBody body = new UploadBody(callback, callerId, fileLength);

            body.addPart("requestType", new StringBody("upload"));
            body.addPart("user", new StringBody(user));
            body.addPart("password", new StringBody(password));
            body.addPart("nonce", new StringBody(nonce));
            body.addPart("toUser", new StringBody(username));
            body.addPart("toGroup", new StringBody(groupName));

            if (path != null) {
                File sourceFile = new File(path);
                body.addPart("newFile", new FileBody(sourceFile));
            }

            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            // Streams the body without buffering it in memory, declaring its exact size in
            // advance; the size is cast to int, so the body must fit in an int.
            connection.setFixedLengthStreamingMode((int) body.getContentLength());
            connection.setRequestProperty("Connection", "close");

            // The Content-Type value carries the boundary created by the entity, which the server
            // needs to split the parts.
            connection.setRequestProperty(body.getContentType().getName(), body.getContentType().getValue());

            OutputStream os = connection.getOutputStream();
            // Writing the body is what fires the progress callbacks, through ProgressStream.
            body.writeTo(os);
            os.close();

            Timber.e("uploading done");
            int serverResponseCode = connection.getResponseCode();
            Timber.e("HTTP status code " + serverResponseCode);
            if (serverResponseCode != 200)
                Timber.e("HTTP status code is not http ok!!!. status code : " + serverResponseCode);
            else {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;

                StringBuilder sb = new StringBuilder();

                while ((line = reader.readLine()) != null)
                    sb.append(line);
                reader.close();

                Timber.e("Response before parsing " + sb.toString().trim());
                String[] response_str = parseResponse(sb.toString().trim());
                if (response_str != null) {
                    // One field gives only the status; with two fields the second is the file
                    // name, and with three the third is. "status=0,file=a.jpg" gives status 0 and
                    // fileName "a.jpg". A non-integer first field throws, and the generic catch
                    // leaves -1.
                    if (response_str.length == 1) {
                        statuscode = Integer.parseInt(response_str[0]);
                    } else if (response_str.length == 2) {
                        statuscode = Integer.parseInt(response_str[0]);
                        fileName = response_str[1];
                        Timber.d("fileName: " + fileName);
                    } else if (response_str.length == 3) {
                        statuscode = Integer.parseInt(response_str[0]);
                        fileName = response_str[2];
                        Timber.d("fileName: " + fileName);
                    }
                } else {
                    Timber.e("Response can not be parsed properly");
                }

                Timber.e("statusCode:" + statuscode);
            }
        } catch (MalformedURLException murle) {
            Timber.e("MalformedURLException in fileUploadRequestHttpPost - " + murle.getMessage());
            murle.printStackTrace();
        } catch (SocketTimeoutException ste) {
            Timber.e("SocketTimeoutException in fileUploadRequestHttpPost - " + ste.getMessage());
            ste.printStackTrace();
        } catch (IOException ex) {
            Timber.e("IOException in fileUploadRequestHttpPost - " + ex.getMessage());
            ex.printStackTrace();
        } catch (Exception ex) {
            Timber.e("Exception in fileUploadRequestHttpPost - " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return statuscode;
    }


    /**
     * Removes tag-like spans, splits on commas and returns the text after '=' of each field. Any
     * field without exactly one '=' makes the whole result null.
     */
    public final String[] parseResponse(String str) {
        Timber.e("Trying to parse server response");

        String res1 = str.replaceAll("\\<[^>]*>", "");
        String[] res = res1.split(",");
        for (int i = 0; i < res.length; i++) {
            Timber.i(res[i]);
        }

        String[] parsed = new String[res.length];
        for (int i = 0; i < res.length; i++) {
            String[] temp = res[i].split("=");
            for (int j = 0; j < temp.length; j++) {
                Timber.i(temp[j]);
            }
            String parsed_value;
            if (temp.length == 2) {
                parsed_value = res[i].trim();
                Timber.i(parsed_value);
                parsed[i] = temp[1];
                Timber.i(parsed[i] + " " + temp[1]);

            } else {
                return null;
            }
        }
        return parsed;
    }
}
