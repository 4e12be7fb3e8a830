/*
 * Passes a download's outcome to a DownloadListener on the main thread through
 * DownloadPool.handler. On success and on error the file is also removed from
 * DownloadPool.activeFiles, which lets DownloadRequestRunnable accept a new request for the same
 * file.
 */
package app.fileupload;

import app.callbacks.DownloadErrorTask;
import app.fileapi.DownloadListener;

import java.io.File;

public final class DownloadCallback extends UploadCallback {
    public final DownloadListener listener;
    public final File file;

    @Override
    public final void onSuccess(String response) {
        // The file is removed before the notification is posted, so a listener that re-requests
        // the file at once is not rejected as a duplicate.
        FileApi.DownloadPool.activeFiles.remove(this.file);
        FileApi.DownloadPool.handler.post(new ConnectionStateTask(this.listener, response, 0));
    }

    @Override
    public final void onError(Exception e) {
        FileApi.DownloadPool.activeFiles.remove(this.file);
        FileApi.DownloadPool.handler.post(new DownloadErrorTask(this.listener, e, 1));
    }

    @Override
    public final void onProgress(int progress) {
        // Progress leaves the file in activeFiles, since the download is still running.
        FileApi.DownloadPool.handler.post(() -> listener.onProgress(progress));
    }

    public DownloadCallback(DownloadListener listener, File file) {
        super();
        this.listener = listener;
        this.file = file;
    }
}
