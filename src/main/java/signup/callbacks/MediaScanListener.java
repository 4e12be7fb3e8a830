/*
 * Logs the media scanner connecting and each completed scan path; the resulting content URI is not
 * used.
 */
package signup.callbacks;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.elvalio.itelmobiledialer.util.AppLog;

public final class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {

    @Override
    public void onMediaScannerConnected() {
        AppLog.log("onMediaScannerConnected");

    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        AppLog.log("onScanCompleted "+path);
    }
}
