/*
 * A Runnable that reports a JSON parse failure to a ResponseListener, on whatever thread it is
 * posted to: onFailure with the exception's message, then onComplete.
 */
package app.fileupload;

import api.ResponseListener;

import org.json.JSONException;

public final class JsonErrorNotifier implements Runnable {
    public final ResponseListener listener;
    public final JSONException requstMsg;
    public final String NW_ERROR_JSON;

    public JsonErrorNotifier(ResponseListener listener, JSONException requstMsg, String NW_ERROR_JSON) {
        this.listener = listener;
        this.requstMsg = requstMsg;
        this.NW_ERROR_JSON = NW_ERROR_JSON;
    }

    @Override
    public final void run() {
        listener.onFailure(this.requstMsg.getMessage());
        listener.onComplete();
    }
}
