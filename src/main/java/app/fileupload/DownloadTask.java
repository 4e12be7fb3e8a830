/*
 * A Runnable with two jobs, chosen by mode. Mode 0 sends a DOWNLOAD request for
 * ImageCompressorThread on its request executor. Any other mode counts down the CountDownLatch
 * given as payload. In mode 0 an exception from downloadFile is printed and passed to the
 * request's callback, so the caller learns of it through onError.
 */
package app.fileupload;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import timber.log.Timber;

public final class DownloadTask implements Runnable {
    public final Object owner;
    public final Object payload;
    public final int mode;

    public DownloadTask(Object owner, Object payload, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch(this.mode) {
        case 0:
            ImageCompressorThread thread = (ImageCompressorThread)this.owner;
            UploadRequest request = (UploadRequest)this.payload;
            Objects.requireNonNull(thread);
            if (FileApi.debugLogging) {
                Timber.tag("FileApi").i("UploadDownloadThread: makeDownloadRequest() requestParam: \n %s", request);
            }

            // ImageCompressorThread runs this on its single-thread requestExecutor, so queued
            // downloads go through one at a time, in queue order.
            try {
                ApiClient.parser.downloadFile(request, 0);
            } catch (Exception e) {
                e.printStackTrace();
                // The null checks keep the error path from throwing again when the request or its
                // callback is missing.
                if (request != null) {
                    UploadCallback callback = request.callback;
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }

            return;
        default:
            // EglRenderer's release step: the stand-in holds no EGL resources, so only the barrier is released.
            ((CountDownLatch) this.payload).countDown();
        }
    }
}
