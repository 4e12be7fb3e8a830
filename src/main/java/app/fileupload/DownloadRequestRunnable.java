/*
 * Starts one file download. The file is registered in DownloadPool.activeFiles, the parameters get
 * credentials hashed with an empty nonce, and a DOWNLOAD UploadRequest with a DownloadCallback is
 * passed straight to ApiClient.parser.downloadFile on the current thread. The callback later
 * removes the file from activeFiles.
 */
package app.fileupload;

import android.text.TextUtils;

import app.fileapi.DownloadListener;

import com.elvalio.api.fileApi.types.RequestType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DownloadRequestRunnable implements Runnable {
    public final String fileName;
    public final File file;
    public final Map params;
    public final Map extraParams;
    public final DownloadListener NW_ERROR;

    public DownloadRequestRunnable(String fileName, File file, Map params, Map extraParams, DownloadListener listener) {
        this.fileName = fileName;
        this.file = file;
        this.params = params;
        this.extraParams = extraParams;
        this.NW_ERROR = listener;
    }

    @Override
    public final void run() {
        CopyOnWriteArrayList<File> activeFiles = FileApi.DownloadPool.activeFiles;
        // addIfAbsent returns false when the same File is already downloading; the run then does
        // nothing and the listener is never called.
        if (activeFiles.addIfAbsent(this.file)) {
            HashMap<String, String> headerMap;
            if (!TextUtils.isEmpty(null)) {
                headerMap = new HashMap<>();
                headerMap.put("x-auth-token", null);
            } else {
                headerMap = null;
            }

            String url = FileApi.baseUrl + fileName;

            try {
                // Waits a fixed half second before each download; if the sleep is interrupted, the
                // exception is printed and the download goes ahead.
                Thread.sleep(500L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Resetting the shared FileApi.nonce makes addAuthParams put an empty nonce and
            // password MD5(username + password) into this.params, which is changed in place.
            String nonce = "";
            FileApi.nonce = nonce;
            FileApi.addAuthParams(this.params);
            DownloadCallback callback = new DownloadCallback(this.NW_ERROR, this.file);
            UploadRequest request = new UploadRequest();
            request.requestType = RequestType.DOWNLOAD;
            request.headers = headerMap;
            request.formData = this.params;
            request.downloadFile = this.file;
            request.uploadFiles = null;
            request.url = url;
            request.callback = callback;
            request.encrypted = false;
            ApiClient.parser.downloadFile(request, 0);
        }
    }
}
