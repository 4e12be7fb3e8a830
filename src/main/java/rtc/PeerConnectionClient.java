/*
 * Owns one call's WebRTC state: the factory, peer connection, media objects and a partial wake
 * lock held for the call. Creation, description setting, candidate handling and closing run as
 * tasks on one shared executor, so they never run concurrently with each other. Remote candidates
 * are queued until a remote description has been set successfully, then flushed. Errors and ICE
 * events go back to CallFrameGUIActivityAppRTC on its UI thread or handler.
 */
package rtc;

import android.content.Context;
import android.os.PowerManager;

import com.elvalio.itelmobiledialer.apprtc.PeerConnectionParams;
import com.elvalio.itelmobiledialer.apprtc.RtcEventLog;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaSource;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

import app.dialer.listeners.EndActivityTask;
import app.dialer.listeners.IceCandidateRunnable;
import app.dialer.listeners.RemovedIceCandidatesTask;
import app.fileupload.ConnectionStateTask;
import app.fileupload.PeerCloseTask;
import timber.log.Timber;

/** The WebRTC peer connection of CallFrameGUIActivityAppRTC; all its work runs on one executor. */
public class PeerConnectionClient {
    /**
     * Static, so tasks from every client share one thread and run strictly in submission order. A
     * close from one call is therefore queued behind any work still pending from an earlier call.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static final class Options {
        public boolean aecDumpEnabled;
    }

    public final Options options = new Options();
    public final Timer timer = new Timer();
    public final CallFrameGUIActivityAppRTC events;
    public final MediaConstraints sdpConstraints = new MediaConstraints();
    public final SdpObserver sdpObserver = new SDPObserver();
    public PeerConnectionFactory peerConnectionFactory;
    public PeerConnection peerConnection;
    public DataChannel dataChannel;
    public RtcEventLog rtcEventLog;
    public VideoCapturer videoCapturer;
    public boolean videoCapturerStopped;
    public MediaSource videoSource;
    public SurfaceTextureHelper surfaceTextureHelper;
    public OutputStream audioFileRecorder;
    public VideoSink localRenderer, remoteRenderer;
    public PowerManager.WakeLock wakeLock;
    /**
     * Written by close on the caller's thread and read by tasks on the executor, hence volatile.
     */
    public volatile boolean closing;
    public boolean isInitiator;
    /** Remote candidates that arrive before the remote description. */
    public List<IceCandidate> queuedRemoteCandidates = new ArrayList<>();

    public PeerConnectionClient(CallFrameGUIActivityAppRTC events, PeerConnectionParams params) {
        this.events = events;
        // A client is the initiator exactly when params.enabled is true.
        isInitiator = params.enabled;
        wakeLock = ((PowerManager) events.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dialer:apprtc");
        // Acquired here with no release in this class, so whatever closes the call has to release
        // it.
        wakeLock.acquire();
        // The factory and connection are created on the executor, so peerConnection stays null
        // until this task runs. Tasks queued after it see the connection, which is why
        // DescriptionTask and SDPObserver still check for null.
        executor.execute(() -> {
            peerConnectionFactory = new PeerConnectionFactory();
            peerConnection = peerConnectionFactory.createPeerConnection(params.iceServers, new ConnectionObserver());
        });
    }

    /**
     * Runs on the executor once a remote description is set. It adds every queued candidate, then
     * sets the list to null, which makes DescriptionTask add later candidates directly. A second
     * call returns at once.
     */
    public void flushPendingCandidates() {
        if (queuedRemoteCandidates == null) return;
        for (IceCandidate candidate : queuedRemoteCandidates) peerConnection.addIceCandidate(candidate);
        queuedRemoteCandidates = null;
    }

    public void reportError(String error) {
        Timber.tag("apprtc").e("Peerconnection error: %s", error);
        // Errors end the call screen through the activity's handler rather than from whichever
        // thread reported them.
        events.handler.post(new EndActivityTask(events));
    }

    public void close() {
        // The flag is set before the close task is queued, so tasks already waiting on the
        // executor see it and skip their work.
        closing = true;
        executor.execute(new PeerCloseTask(this, 1));
    }

    public final class ConnectionObserver implements PeerConnection.Observer {
        public final PeerConnectionClient outer = PeerConnectionClient.this;

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Local candidates go to the activity on its UI thread, where they are sent to the
            // peer.
            events.runOnUiThread(new IceCandidateRunnable(events, candidate));
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            events.runOnUiThread(new RemovedIceCandidatesTask(events, candidates));
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            // The state change is handed to the executor, so it is handled in order with the other
            // connection tasks.
            executor.execute(new ConnectionStateTask(this, state, 1));
        }
    }

    private final class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            executor.execute(() -> {
                // Skipped once closing, so a description created during shutdown is not applied.
                // Passing this observer makes the local set report to onSetSuccess as well.
                if (peerConnection != null && !closing) peerConnection.setLocalDescription(this, sdp);
            });
        }

        @Override
        public void onSetSuccess() {
            executor.execute(() -> {
                // onSetSuccess fires for both local and remote descriptions. The remote check
                // means a local set alone flushes nothing, and queued candidates wait until the
                // remote description exists.
                if (peerConnection != null && peerConnection.getRemoteDescription() != null) flushPendingCandidates();
            });
        }

        @Override
        public void onCreateFailure(String error) {
            // Create and set failures end the call at once through reportError, without passing
            // through the executor.
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    }
}
