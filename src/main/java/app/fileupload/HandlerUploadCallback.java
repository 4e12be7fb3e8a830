/*
 * Connects upload results to the shared FileApi.UploadLock state and to the listener. On success
 * or error it first clears the isUploading flag and signals uploadDone under the lock, which wakes
 * a thread waiting for the current upload to finish. It then posts a runnable to the shared
 * handler, so the listener is notified on the handler's thread and never while the lock is held.
 * Progress updates skip the lock and are only posted.
 */
package app.fileupload;

import java.util.concurrent.locks.ReentrantLock;

import app.transfer.FileTransfer;
import timber.log.Timber;


public final class HandlerUploadCallback extends UploadCallback {

    public final FileTransfer.UploadListener listener;

    public HandlerUploadCallback(FileTransfer.UploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(Exception error) {
        ReentrantLock lock = FileApi.UploadLock.lock;
        lock.lock();
        // The flag is cleared before signalling, so a woken waiter that re-checks isUploading sees
        // the upload as finished.
        FileApi.UploadLock.isUploading = false;
        FileApi.UploadLock.uploadDone.signal();
        lock.unlock();
        if (FileApi.debugLogging) {
            Timber.tag("FileApi").e(error, "upload: onErrorResponse(): sending signal to release lock");
        }

        // The post comes after unlock, so listener code cannot run while the upload lock is held.
        FileApi.UploadLock.handler.post(new ErrorResponseRunnable(listener, error));
    }

    @Override
    public void onSuccess(String responseBody) {
        // release lock
        ReentrantLock lock = FileApi.UploadLock.lock;
        lock.lock();
        FileApi.UploadLock.isUploading = false;
        FileApi.UploadLock.uploadDone.signal();
        lock.unlock();
        if (FileApi.debugLogging) {
            Timber.tag("FileApi").i("upload: onResponse(): sending signal to release lock");
        }

        FileApi.UploadLock.handler.post(new ResponseRunnable(listener, responseBody));
    }

    @Override
    public void onProgress(int progress) {
        // Progress does not change the upload state, so no lock is taken here.
        FileApi.UploadLock.handler.post( new ProgressRunnable(listener,progress));
    }
}
