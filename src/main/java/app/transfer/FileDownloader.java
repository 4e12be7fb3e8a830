/*
 * Downloads a file with a GET request whose query string carries the file name, the user, a
 * password digest computed from nonce, user and password, and the nonce itself. downloadFile
 * checks the reply's content type. A text reply goes through parseResponse, and its first field
 * becomes the returned status. Any other reply is streamed to the target file by writeImage, with
 * percentage progress sent to the update callback. The result is 0 for a saved file, the server's
 * numeric status, or -1 on failure.
 */
package app.transfer;

import com.elvalio.itelmobiledialer.profile.FileTransferTask;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import timber.log.Timber;

public final class FileDownloader {

    /**
     * Every exception is caught and logged, so the returned code is the only signal to the caller.
     * The client's connection manager is shut down in every case.
     */
    public final int downloadFile(String fileDownloadURL, String user, String password, String nonce,
                                  String fileName, File file, FileTransferTask.UpdateCallback updateCallback,
                                  String callerId) {
        HttpClient client = null;
        Timber.e("*******Inside download file*******");
        String digestKey = NetworkUtil.getPasswordDigest(nonce, user, password);
        HttpEntity entity;
        int status = -1;

        try {
            client = new DefaultHttpClient();
            String code = digestKey;
            // With a null nonce, the digest computed above is used unchanged.
            if (nonce != null) {
                code = NetworkUtil.getPasswordDigest(nonce, user, password);
            }

            // Only the file name is URL-encoded; the other values are appended as given, and a
            // null nonce appears as the text "null".
            String url = fileDownloadURL + "?fileName=" + URLEncoder.encode(fileName, "UTF-8") + "&user=" + user + "&password=" + code + "&nonce=" + nonce;
            Timber.e("download file HttpURLConnection: serverUri:" + fileDownloadURL);
            entity = client.execute(new HttpGet(url)).getEntity();

            // The header's toString includes its name and value, e.g. "Content-Type: text/plain",
            // which the check below matches. An entity with no content type makes this line throw,
            // and the generic catch then returns -1.
            String responseType = entity.getContentType().toString();
            Timber.d("Response type: " + responseType);
            if (responseType.contains("text")) {
                byte[] responseBytes = EntityUtils.toByteArray(entity);
                // Decoded with the platform default charset.
                String responseString = new String(responseBytes);
                Timber.d("Response before parsing " + responseString.trim());
                String[] response_str = parseResponse(responseString.trim());
                if (response_str == null) {
                    return -1;
                }
                // No isNumeric check is made here: a non-integer first field throws
                // NumberFormatException, which the generic catch turns into -1.
                status = Integer.parseInt(response_str[0]);

                Timber.d("status code: " + status);
            } else {
                // getContentLength returns -1 when the length is unknown, which turns off progress
                // reporting in writeImage.
                long length = entity.getContentLength();
                Timber.d("Image Data Length: " + length);
                writeImage(entity.getContent(), file, length, callerId, updateCallback);
                status = 0;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        } catch (MalformedURLException murle) {
            Timber.e("MalformedURLException in fileDownloadRequestHttpPost - " + murle.getMessage());
            murle.printStackTrace();
        } catch (SocketTimeoutException ste) {
            Timber.e("SocketTimeoutException in fileDownloadRequestHttpPost - " + ste.getMessage());
            ste.printStackTrace();
        } catch (IOException ex) {
            Timber.e("IOException in fileDownloadRequestHttpPost - " + ex.getMessage());
            ex.printStackTrace();
        } catch (Exception ex) {
            Timber.e("Exception in fileDownloadRequestHttpPost - " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        return status;
    }

    /**
     * Overwrites the file with the stream and, when length is positive, reports total*100/length
     * after each read, capped at 100. The file is closed in finally even if a read or the callback
     * throws.
     */
    public final void writeImage(InputStream fileEntityStream, File file, long length, String callerId,
                                 FileTransferTask.UpdateCallback updateCallback) throws IOException {
        Timber.e("Write image data");
        FileOutputStream fileOut = new FileOutputStream(file);
        byte[] buffer = new byte[65535];
        int bufferLength;

        long total = 0;
        try {
            while ((bufferLength = fileEntityStream.read(buffer)) != -1) {
                fileOut.write(buffer, 0, bufferLength);
                total += bufferLength;
                if (length > 0) {
                    long p = (total * 100) / length;
                    if (p > 100L) {
                        p = 100L;
                    }

                    updateCallback.onUpdate(callerId, p + "%");
                }
            }
        } finally {
            fileOut.close();
        }

    }

    /**
     * Strips tag-like spans and returns the value after '=' of each comma-separated field, so
     * "status=3" gives ["3"]. Any field without exactly one '=' makes it return null.
     */
    public final String[] parseResponse(String str) {
        Timber.e("Trying to parse server response");

        String res1 = str.replaceAll("\\<[^>]*>", "");
        String[] res = res1.split(",");
        for (int i = 0; i < res.length; i++) {
            Timber.e(res[i]);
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
