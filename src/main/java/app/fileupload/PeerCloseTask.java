/*
 * Apart from the short error and end-call cases, the work here is tearing down a
 * PeerConnectionClient in a fixed order. The order is AEC dump, timer, data channel, event log,
 * peer connection, video capturer and source, texture helper, audio recorder and renderers. The
 * factory and the internal tracer come last, and the wake lock is released after them. Each
 * disposed field is then set to null so later null checks skip it.
 */
package app.fileupload;

import api.ResponseListener;

import com.elvalio.itelmobiledialer.apprtc.RtcEventLog;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;
import com.elvalio.itelmobiledialer.service.DialerService;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.webrtc.DataChannel;
import org.webrtc.MediaSource;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;

import rtc.PeerConnectionClient;

import timber.log.Timber;

/**
 * kind 0 reports a null nonce to a ResponseListener, kind 1 tears down a PeerConnectionClient, any other value
 * ends the dialer service's call.
 */
public final class PeerCloseTask implements Runnable {
    public final int kind;
    public final Object target;

    public PeerCloseTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((ResponseListener) this.target).onError("Nonce cannot be fetched. Nonce is null");
                return;
            case 1:
                PeerConnectionClient rtcCall = (PeerConnectionClient) this.target;
                ExecutorService executorService = PeerConnectionClient.executor;
                // A null target throws here, outside the try, so the exception escapes run instead
                // of being printed.
                Objects.requireNonNull(rtcCall);
                try {
                    PeerConnectionFactory peerConnectionFactory = rtcCall.peerConnectionFactory;
                    // The AEC dump is stopped while the factory still exists, since the factory is
                    // disposed near the end.
                    if (peerConnectionFactory != null && rtcCall.options.aecDumpEnabled) {
                        peerConnectionFactory.stopAecDump();
                    }
                    Timber.tag("apprtc").d("Closing peer connection.");
                    rtcCall.timer.cancel();
                    DataChannel dataChannel = rtcCall.dataChannel;
                    if (dataChannel != null) {
                        dataChannel.dispose();
                        rtcCall.dataChannel = null;
                    }
                    RtcEventLog rtcEventLog = rtcCall.rtcEventLog;
                    if (rtcEventLog != null) {
                        rtcEventLog.stop();
                        rtcCall.rtcEventLog = null;
                    }
                    // The data channel is released before the peer connection it belongs to.
                    PeerConnection peerConnection = rtcCall.peerConnection;
                    if (peerConnection != null) {
                        peerConnection.dispose();
                        rtcCall.peerConnection = null;
                    }
                    Timber.tag("apprtc").d("Closing audio source.");
                    Timber.tag("apprtc").d("Stopping capture.");
                    VideoCapturer videoCapturer = rtcCall.videoCapturer;
                    if (videoCapturer != null) {
                        // stopCapture's InterruptedException is rethrown unchecked and caught by
                        // the outer catch. In that case the video source, texture helper, recorder
                        // and factory are left undisposed and the wake lock stays held.
                        try {
                            videoCapturer.stopCapture();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        // The stopped flag is set on the client before the capturer is disposed
                        // and dropped.
                        rtcCall.videoCapturerStopped = true;
                        rtcCall.videoCapturer.dispose();
                        rtcCall.videoCapturer = null;
                    }
                    Timber.tag("apprtc").d("Closing video source.");
                    MediaSource mediaSource = rtcCall.videoSource;
                    if (mediaSource != null) {
                        mediaSource.dispose();
                        rtcCall.videoSource = null;
                    }
                    SurfaceTextureHelper surfaceTextureHelper = rtcCall.surfaceTextureHelper;
                    if (surfaceTextureHelper != null) {
                        surfaceTextureHelper.dispose();
                        rtcCall.surfaceTextureHelper = null;
                    }
                    if (rtcCall.audioFileRecorder != null) {
                        Timber.tag("apprtc").d("Closing audio file for recorded input audio.");
                        rtcCall.audioFileRecorder.close();
                        rtcCall.audioFileRecorder = null;
                    }
                    // Renderers are only dereferenced here, not released.
                    rtcCall.localRenderer = null;
                    rtcCall.remoteRenderer = null;
                    Timber.tag("apprtc").d("Closing peer connection factory.");
                    // The factory is disposed only after the connection, sources and helper that
                    // were created through it.
                    PeerConnectionFactory peerConnectionFactory2 = rtcCall.peerConnectionFactory;
                    if (peerConnectionFactory2 != null) {
                        peerConnectionFactory2.dispose();
                        rtcCall.peerConnectionFactory = null;
                    }
                    Timber.tag("apprtc").d("Closing peer connection done.");
                    // The events object must be a non-null CallFrameGUIActivityAppRTC. Otherwise
                    // the exception goes to the catch below, skipping the tracer shutdown and the
                    // wake lock release.
                    Objects.requireNonNull((CallFrameGUIActivityAppRTC) rtcCall.events);
                    Timber.w("onPeerConnectionClosed");
                    // Both tracer calls are static on PeerConnectionFactory, not tied to this
                    // client's disposed factory.
                    PeerConnectionFactory.stopInternalTracingCapture();
                    PeerConnectionFactory.shutdownInternalTracer();
                    // The wake lock is released only when every earlier step succeeded.
                    rtcCall.wakeLock.release();
                    return;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    return;
                }
            default:
                ((DialerService.DialerCommandReceiver) this.target).dialerService.sipProvider.endCall();
                return;
        }
    }
}
