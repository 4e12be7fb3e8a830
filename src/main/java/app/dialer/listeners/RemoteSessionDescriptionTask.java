/*
 * Runnable that applies a remote session description to the call's peer connection. It checks that
 * the PeerConnectionClient exists, logs the description type and the given delay, and queues a
 * DescriptionTask on the client's executor. When the signaling parameters are not enabled, it then
 * queues a DispatchTask to create an answer.
 */
package app.dialer.listeners;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;

import java.util.concurrent.Executor;

import org.webrtc.SessionDescription;

import rtc.DescriptionTask;
import rtc.PeerConnectionClient;

import app.fileupload.DispatchTask;

import timber.log.Timber;

public final class RemoteSessionDescriptionTask
        implements Runnable {
    public final CallFrameGUIActivityAppRTC callFrame;
    public final SessionDescription description;
    public final long delay;

    public RemoteSessionDescriptionTask(CallFrameGUIActivityAppRTC callFrame, SessionDescription description, long delay) {
        this.callFrame = callFrame;
        this.description = description;
        this.delay = delay;
    }

    @Override
    public final void run() {
        // Without a client, the description is logged and dropped.
        if (callFrame.peerConnectionClient == null) {
            Timber.e("Received remote SDP for non-initilized peer connection.");
            return;
        }

        // delay is only logged here; it does not postpone either task.
        Timber.d("Received remote " + description.type + ", delay=" + delay + "ms");

        PeerConnectionClient client = callFrame.peerConnectionClient;
        Executor executor = PeerConnectionClient.executor;
        // Both tasks go to the same executor, so if that executor runs tasks in order, the
        // description is applied before the answer task starts.
        executor.execute(new DescriptionTask(client, description, 0));

        if (!callFrame.signalingParameters.enabled) {
            Timber.d("Creating ANSWER...");

            executor.execute(new DispatchTask(callFrame.peerConnectionClient, 1));
        }
    }
}
