/*
 * Downloads a named file from a server by POSTing a multipart form that carries the request type,
 * user, nonce, password and file name. The Content-Disposition header of the reply decides whether
 * the body is the file or a text status reply. downloadFile runs the whole exchange: if the header
 * names the file, writeImage streams the body to disk and reports percentage progress through the
 * update callback. Otherwise readResponseBody collects the text, parseResponse splits it into
 * key=value fields, and isNumeric guards turning the first field into the returned status.
 */
package app.transfer;

import com.elvalio.itelmobiledialer.profile.FileTransferTask;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public final class DownloadHelper {
    /**
     * Returns 0 when the file was saved, the server's integer status for a text reply, and -1
     * otherwise. Every exception is caught and logged here, so callers only ever see the returned
     * code.
     */
    public final int downloadFile(String serverUri, String user, String Md5, String nonce, String fileName, File file, FileTransferTask.UpdateCallback updateCallback, String callerId) {
        Timber.tag("UploadDownloadHelper").e("*******Inside download file*******");
        Timber.tag("UploadDownloadHelper").e("download file HttpURLConnection " + serverUri + " " + user + "  fileName: " + fileName + " Nonce: " + nonce);
        // Stays -1 for non-200 responses, exceptions and replies that cannot be parsed.
        int status = -1;

        HttpURLConnection conn = null;
        try {
            URL url = new URL(serverUri);
            conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are in milliseconds, so connecting and each read may wait up to 15
            // seconds before a SocketTimeoutException.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);


            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setCharset(StandardCharsets.UTF_8);
            builder.addTextBody("requestType", "download");
            builder.addTextBody("user", user);
            builder.addTextBody("nonce", nonce);
            builder.addTextBody("password", Md5);
            builder.addTextBody("filename", fileName);
            // Request properties must be set before getOutputStream opens the body stream, since
            // they cannot be changed after that.
            conn.setRequestProperty("Connection", "close");

            HttpEntity entity = builder.build();

            // The builder creates the multipart boundary, so the Content-Type header has to be
            // copied from the built entity for the server to split the parts.
            conn.setRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());

            OutputStream os = conn.getOutputStream();
            entity.writeTo(os);
            // Closing the stream ends the request body; getResponseCode then sends the request if
            // needed and waits for the reply.
            os.close();

            int responseCode = conn.getResponseCode();
            Timber.tag("UploadDownloadHelper").e("HTTP status code " + responseCode);
            if (responseCode != HttpURLConnection.HTTP_OK)
                Timber.tag("UploadDownloadHelper").e("HTTP status code is not http ok!!!. status code : " + responseCode);
            else {
                for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                    System.out.println("Key : " + entry.getKey()
                            + " ,Value : " + entry.getValue());
                }

                String contlength = conn.getHeaderField("Content-length");
                // Non-digits are stripped before parsing, so "1024 " becomes 1024, and a missing
                // header gives -1, which turns off progress in writeImage. A header with no digits
                // at all makes parseLong throw, and the generic catch then leaves status at -1.
                long totalsize = contlength == null ? -1 : Long.parseLong(contlength.replaceAll("\\D", ""));
                String content = conn.getHeaderField("Content-Disposition");

                Timber.tag("UploadDownloadHelper").e(" total size:" + totalsize + "  content: " + content);
                // The body is treated as the file only when Content-Disposition mentions the
                // requested name; any other 200 body is read as a text status.
                if (content != null && content.contains(fileName)) {
                    writeImage(conn.getInputStream(), file, totalsize, callerId, updateCallback);
                    status = 0;
                } else {
                    String response = readResponseBody(conn.getInputStream());
                    Timber.tag("UploadDownloadHelper").e(" response: " + response);
                    String[] response_str = parseResponse(response.trim());
                    // For the reply "<r>code=5,msg=x</r>", parseResponse yields ["5","x"], so the
                    // status is 5. A null result or a non-integer first field gives -1.
                    status = response_str != null && isNumeric(response_str[0]) ? Integer.parseInt(response_str[0]) : -1;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (MalformedURLException murle) {
            Timber.tag("UploadDownloadHelper").e("MalformedURLException in fileDownloadRequestHttpPost - " + murle.getMessage());
            murle.printStackTrace();
        } catch (SocketTimeoutException ste) {
            Timber.tag("UploadDownloadHelper").e("SocketTimeoutException in fileDownloadRequestHttpPost - " + ste.getMessage());
            ste.printStackTrace();
        } catch (IOException ex) {
            Timber.tag("UploadDownloadHelper").e("IOException in fileDownloadRequestHttpPost - " + ex.getMessage());
            ex.printStackTrace();
        } catch (Exception ex) {
            Timber.tag("UploadDownloadHelper").e("Exception in fileDownloadRequestHttpPost - " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            // Runs on success and on failure alike, so the connection is released on every path.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return status;
    }

    /**
     * Joins all lines of the stream with the line breaks dropped, decoding with the platform
     * default charset; "a\nb" becomes "ab".
     */
    public final String readResponseBody(InputStream inputStream) throws IOException {
        Timber.tag("UploadDownloadHelper").e("NOT A FILE");
        String response;
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        while ((response = reader.readLine()) != null) {
            sb.append(response);
        }

        return sb.toString();
    }

    /**
     * Accepts an optional leading minus followed by one or more ASCII digits, so "", "-", "+5" and
     * "1.0" all return false. The range is not checked, so a very long digit string passes here
     * and Integer.parseInt can still throw.
     */
    public final boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }
        int sz = str.length();
        if (sz == 0) {
            return false;
        }
        int i = 0;
        if (str.charAt(0) == '-') {
            if (sz == 1) {
                return false;
            }
            i = 1;
        }
        for (; i < sz; i++) {
            char ch = str.charAt(i);
            // '/' is the character just before '0' and ':' the one just after '9', so this rejects
            // anything outside '0'..'9'.
            if (ch <= '/' || ch >= ':') {
                return false;
            }
        }
        return true;
    }

    /**
     * Strips tag-like spans, splits on commas and keeps the text after '=' in each field, in
     * order: "<b>status=0,name=a.txt</b>" gives ["0","a.txt"]. A field with no '=' or more than
     * one makes the whole result null. Values are not trimmed.
     */
    public final String[] parseResponse(String str) {
        Timber.tag("UploadDownloadHelper").e("Trying to parse server response");

        // Removes every <...> span so that markup around the fields is ignored.
        String res1 = str.replaceAll("\\<[^>]*>", "");
        String[] res = res1.split(",");
        for (int i = 0; i < res.length; i++) {
            Timber.tag("UploadDownloadHelper").e(res[i]);
        }

        String[] parsed = new String[res.length];
        for (int i = 0; i < res.length; i++) {
            String[] temp = res[i].split("=");
            for (int j = 0; j < temp.length; j++) {
                Timber.tag("UploadDownloadHelper").i(temp[j]);
            }
            String parsed_value;
            if (temp.length == 2) {
                parsed_value = res[i].trim();
                Timber.tag("UploadDownloadHelper").i(parsed_value);
                parsed[i] = temp[1];
                Timber.tag("UploadDownloadHelper").i(parsed[i] + " " + temp[1]);

            } else {
                return null;
            }
        }
        return parsed;
    }

    /**
     * Overwrites the file with the whole stream and, after each read, reports total*100/length as
     * a percentage. With length 1000 and a first read of 250 bytes it reports "25%". When length
     * is zero or negative no progress is reported. The file stream is closed by
     * try-with-resources; the input stream is not closed here.
     */
    public final void writeImage(InputStream fileEntityStream, File file, long length, String callerId,
                                 FileTransferTask.UpdateCallback updateCallback) throws IOException {
        Timber.tag("UploadDownloadHelper").e("Write image data");
        try (FileOutputStream fileOut = new FileOutputStream(file)) {
        byte[] buffer = new byte[65535];
        int bufferLength;

        long total = 0;
        while ((bufferLength = fileEntityStream.read(buffer)) != -1) {
            fileOut.write(buffer, 0, bufferLength);
            total += bufferLength;
            if (length > 0) {
                long p = (total * 100) / length;
                // The cap stops a body longer than the announced length from reporting more than
                // 100%.
                if (p > 100L) {
                    p = 100L;
                }

                updateCallback.onUpdate(callerId, p + "%");
            }
        }

        }

    }
}
