/*
 * Turns a raw upload response body into a success or failure result on the listener's
 * ResultCallback. It runs on the shared handler's thread.
 */
package app.fileupload;

import org.json.JSONException;
import org.json.JSONObject;

import app.result.ResultCallback;
import app.transfer.FileTransfer;

public final class ResponseRunnable implements Runnable {

    public final FileTransfer.UploadListener listener;
    public final String responseBody;

    @Override
    public void run() {
        FileTransfer.UploadListener uploadListener = (FileTransfer.UploadListener) listener;
        try {
            // a "status" of 0 in the response means the upload succeeded
            if (new JSONObject(responseBody).getInt("status") == 0) {
                uploadListener.callback.onSuccess();
            } else {
                ResultCallback callback = uploadListener.callback;
                new Exception("Upload error with response :" + responseBody);
                callback.onFailure();
            }
        } catch (JSONException e) {
            // getInt throws JSONException when the body is not JSON, or when "status" is missing
            // or not numeric, so such bodies count as a failure.
            uploadListener.callback.onFailure();
        }
    }

    public ResponseRunnable(FileTransfer.UploadListener listener, String responseBody) {
        this.listener = listener;
        this.responseBody = responseBody;
    }
}
