/*
 * Queues one file upload and lets only one through at a time, using FileApi.UploadLock. Under the
 * lock it waits on the uploadDone condition while another upload is marked active, then marks its
 * own upload active. It adds credentials hashed with an empty nonce to the form parameters and
 * offers an UPLOAD UploadRequest to FileApi.compressQueue. Failures, including an interrupted
 * wait, are posted to the listener on the main thread as an ErrorRunnable.
 */
package app.fileupload;

import android.text.TextUtils;

import app.transfer.FileTransfer.UploadListener;

import com.elvalio.api.fileApi.types.RequestType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import timber.log.Timber;

public final class UploadRequestRunnable implements Runnable {
    public final String fileName;
    public final Map params;
    public final Map headers;
    public final UploadListener listener;
    public final boolean retry;

    @Override
    public final void run() {
        String url = this.fileName;
        FileApi.UploadLock.lock.lock();
        if (FileApi.debugLogging) {
            Timber.tag("FileApi").i("upload: Acquired Lock");
        }

        try {
            String token = "";
            HashMap<String, String> headerMap = null;
            if (!TextUtils.isEmpty(null)) {
                headerMap = new HashMap<>();
                headerMap.put("x-auth-token", null);
            }

            // This is a loop rather than a single wait, so a wakeup while the flag is still set
            // waits again. await releases the lock while waiting and takes it back before
            // returning.
            while(FileApi.UploadLock.isUploading) {
                if (FileApi.debugLogging) {
                    Timber.tag("FileApi").w("upload: File Uploading going to wait");
                }

                FileApi.UploadLock.uploadDone.await();
            }

            FileApi.UploadLock.isUploading = true;
            if (FileApi.debugLogging) {
                Timber.tag("FileApi").i("upload: isCurrentlyUploading: true");
            }

            url = FileApi.baseUrl + url;
            FileApi.nonce = token;
            FileApi.addAuthParams(params);
            HandlerUploadCallback callback = new HandlerUploadCallback(listener);
            ArrayBlockingQueue<UploadRequest> q = FileApi.compressQueue;
            UploadRequest requestParam = new UploadRequest();
            requestParam.requestType = RequestType.UPLOAD;
            requestParam.headers = headerMap;
            requestParam.formData = params;
            requestParam.downloadFile = null;
            // The map passed in as headers carries the files to upload; the image hash in
            // UploadTask reads its "imageFile" entry.
            requestParam.uploadFiles = headers;
            requestParam.url = url;
            requestParam.callback = callback;
            // The constructor always sets retry to true, so UploadTask adds the image hash for
            // every request built here.
            requestParam.encrypted = retry;
            q.offer(requestParam);
            if (FileApi.debugLogging) {
                Timber.tag("FileApi").i("upload: new upload request added to compressor queue");
            }
        } catch (Exception e) {
            FileApi.UploadLock.handler.post(new ErrorRunnable(listener, e));
            Timber.tag("FileApi").e(e, "upload: Exception");
        } finally {
            // Releases the lock on every path, including after an exception.
            FileApi.UploadLock.lock.unlock();
        }

    }

    public UploadRequestRunnable(String url, Map params, Map headers, Map extraParams, UploadListener listener) {
        this.fileName = url;
        this.params = params;
        this.headers = headers;
        this.listener = listener;
        this.retry = true;
    }
}
