/*
 * A plain data holder describing one HTTP transfer: target URL, request type, optional headers,
 * form fields, files to upload, a download destination and the callback that receives results.
 * toString renders it as a multi-line log dump.
 */
package app.fileupload;

import com.elvalio.api.fileApi.types.RequestType;

import java.io.File;
import java.util.Map;

public final class UploadRequest {

    public String url;
    public boolean encrypted = false;
    public RequestType requestType;
    public Map<String, String> formData;
    public Map<String, File> uploadFiles;
    public Map<String, String> headers;
    public File downloadFile;
    public UploadCallback callback;


    /**
     * Every field starts unset apart from encrypted, which defaults to false.
     */
    public UploadRequest() {
    }

    @Override
    public String toString() {
        // A null url or requestType is printed as the text "null", not rejected.
        StringBuilder sb = new StringBuilder(url + "\n" + "requestType=" + requestType + "\n");
        sb.append("isEncryptedFileTransfer: ").append(encrypted).append("\n");
        // Each section is printed only when its map is non-null. An empty map still prints the
        // banner lines with no entries between them.
        if (headers != null) {
            sb.append("******************* headers **************************\n");
            for (String key : headers.keySet()) {
                sb.append(key).append(": ").append(headers.get(key)).append("\n");
            }
            sb.append("*********************************************************\n");
        }
        if (formData != null) {
            sb.append("******************* form data ******************************\n");
            for (String key : formData.keySet()) {
                sb.append(key).append(": ").append(formData.get(key)).append("\n");
            }
            sb.append("*********************************************************\n");
        }
        if (uploadFiles != null) {
            sb.append("******************** uploading files *******************************\n");
            for (String key : uploadFiles.keySet()) {
                // The value appears through File.toString, which gives the path as it was
                // constructed, unlike the absolute path used for downloadFile below.
                sb.append(key).append(": ").append(uploadFiles.get(key)).append("\n");
            }
            sb.append("**********************************************************\n");
        }
        if (downloadFile != null) {
            // Unlike the other sections, this last line has no trailing newline.
            sb.append("Download dest file :").append(downloadFile.getAbsolutePath());
        }
        return sb.toString();
    }
}
