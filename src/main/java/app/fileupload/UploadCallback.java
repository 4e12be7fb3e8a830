/*
 * Base for upload result callbacks: subclasses must handle the response body and errors; progress
 * is logged by default.
 */
package app.fileupload;

import timber.log.Timber;

public abstract class UploadCallback {

    public abstract void onSuccess(String responseBody);

    public abstract void onError(Exception error);

    public void onProgress(int progress) {
        Timber.tag("FileApi").i(""+ progress);
    }

    public void logError(Exception error, String message) {
    }
}
