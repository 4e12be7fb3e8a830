/*
 * A Runnable that does one of two jobs, chosen by mode. Mode 0 delivers a download's String
 * response to a DownloadListener. Any other mode treats variable as a
 * PeerConnectionClient.ConnectionObserver and NW_ERROR_MSG as the new ICE connection state.
 * Connected and disconnected states are forwarded to the call activity's UI thread, a failed state
 * is reported as an error, and other states are only logged.
 */
package app.fileupload;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;

import app.dialer.listeners.IceConnectedRunnable;
import app.dialer.listeners.IceDisconnectedRunnable;
import app.fileapi.DownloadListener;

import java.util.Objects;

import org.webrtc.PeerConnection;

import timber.log.Timber;

import rtc.PeerConnectionClient;

public final class ConnectionStateTask implements Runnable {
    public final Object variable;
    public final Object NW_ERROR_MSG;
    public final int mode;

    public ConnectionStateTask(Object variable, Object value, int mode) {
        this.mode = mode;
        this.variable = variable;
        this.NW_ERROR_MSG = value;
    }

    @Override
    public final void run() {
        // DownloadCallback posts this task with mode 0 on the main-thread handler.
        switch(this.mode) {
        case 0:
            ((DownloadListener)this.variable).onSuccess((String) this.NW_ERROR_MSG);
            break;
        default:
            PeerConnectionClient.ConnectionObserver iceConnectionObserver = (PeerConnectionClient.ConnectionObserver)this.variable;
            PeerConnection.IceConnectionState state = (PeerConnection.IceConnectionState)this.NW_ERROR_MSG;
            Objects.requireNonNull(iceConnectionObserver);
            Timber.Tree logTag = Timber.tag("apprtc");
            logTag.d("IceConnectionState: " + state);
            CallFrameGUIActivityAppRTC observer;
            if (state == PeerConnection.IceConnectionState.CONNECTED) {
                observer = iceConnectionObserver.outer.events;
                Objects.requireNonNull(observer);
                long lng = System.currentTimeMillis() - 0L;
                observer.runOnUiThread(new IceConnectedRunnable(observer, lng));
            } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                observer = iceConnectionObserver.outer.events;
                Objects.requireNonNull(observer);
                observer.runOnUiThread(new IceDisconnectedRunnable(observer));
            } else if (state == PeerConnection.IceConnectionState.FAILED) {
                // The failure goes through the client's reportError, and no UI runnable is posted
                // for this state.
                iceConnectionObserver.outer.reportError("ICE connection failed.");
            }
        }

    }
}
