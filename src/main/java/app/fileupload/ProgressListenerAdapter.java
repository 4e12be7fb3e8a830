/*
 * Turns the byte counts reported by ProgressRequestBody into an int progress value for an
 * UploadCallback, and logs each step when FileApi.debugLogging is set.
 */
package app.fileupload;

import timber.log.Timber;

public final class ProgressListenerAdapter implements ProgressRequestBody.ProgressListener {
    public final UploadCallback listener;

    public ProgressListenerAdapter(UploadCallback uploadCallback) {
        this.listener = uploadCallback;
    }

    public final void onProgress(long uploaded, long total) {
        int progress;
        try {
            if (total != -1) {
                // Multiplying before dividing keeps small fractions from truncating to 0. For
                // example, 512 of 2048 bytes gives 51200 / 2048 = 25. A total of 0 throws
                // ArithmeticException, which is caught below.
                progress = (int) ((uploaded * 100) / total);
                this.listener.onProgress(progress);
            } else {
                // total size unknown: report the raw byte count instead of a percentage
                this.listener.onProgress((int) uploaded);
                // This value is only used in the debug log line.
                progress = 0;
            }
            if (FileApi.debugLogging) {
                Timber.Forest forest = Timber.Forest;
                forest.tag("OKHttpRequest");
                forest.d("Total: " + total + " Uploaded: " + uploaded + " Progress: " + progress);
            }
        } catch (Exception e) {
            Timber.Forest forest = Timber.Forest;
            forest.tag("OKHttpRequest");
            forest.e(e, "Exception");
        }
    }
}
