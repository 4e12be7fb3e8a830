/*
 * A Runnable with two jobs, chosen by mode. Mode 0 sends an UPLOAD request for
 * ImageCompressorThread on its compress executor. Any other mode forwards a call activity's
 * removed remote ICE candidates to PeerConnectionClient's executor. In mode 0 an encrypted request
 * first gets an image checksum in its form data, the callback is told progress 0, and the upload
 * starts; any exception is printed and passed to the callback's onError.
 */
package app.fileupload;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;

import java.util.Arrays;
import java.util.Objects;

import org.webrtc.IceCandidate;

import timber.log.Timber;

import rtc.PeerConnectionClient;

public final class UploadTask implements Runnable {
    public final Object variable;
    public final Object payload;
    public final int PLAINTEXT;

    public UploadTask(Object variable, Object payload, int mode) {
        this.PLAINTEXT = mode;
        this.variable = variable;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch(this.PLAINTEXT) {
        case 0: {
            ImageCompressorThread thread = (ImageCompressorThread)this.variable;
            UploadRequest request = (UploadRequest)this.payload;
            Objects.requireNonNull(thread);

            try {
                if (FileApi.debugLogging) {
                    Timber.tag("FileApi").i("UploadDownloadThread: makeUploadRequest() requestParam: \n %s", request);
                }

                // addImageHash must run before uploadFile so that the "hash" field is part of the
                // form data that gets sent.
                if (request.encrypted) {
                    thread.addImageHash(request);
                }

                Timber.tag("FileApi").i(request.toString());
                ApiClient.ApiHelper helper = ApiClient.parser;
                request.callback.onProgress(0);
                // Timber's tag applies only to the next log call on this thread, which is the
                // warning below.
                Timber.Forest.tag("OKHttpRequest");
                Timber.Forest.w("Going to upload file: %s", request);
                helper.uploadFile(request, 0);
            } catch (Exception e) {
                e.printStackTrace();
                if (request != null) {
                    UploadCallback callback = request.callback;
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }

            return;
        }
        default: {
            CallFrameGUIActivityAppRTC activity = (CallFrameGUIActivityAppRTC)this.variable;
            IceCandidate[] candidates = (IceCandidate[])this.payload;
            // Candidate removals that arrive before the peer connection exists are logged and
            // dropped.
            if (activity.peerConnectionClient == null) {
                Timber.e("Received ICE candidate removals for a non-initialized peer connection.");
            } else {
                Timber.w(new StringBuilder("onRemoteIceCandidatesRemoved removed candidates: ")
                        .append(Arrays.toString(candidates)).toString());
                PeerConnectionClient callPeerConnectionChannel = activity.peerConnectionClient;
                Objects.requireNonNull(callPeerConnectionChannel);
                // The removal itself runs on the client's executor, not on the activity's thread.
                PeerConnectionClient.executor.execute(new IceCandidateTask(callPeerConnectionChannel, candidates, 1));
            }
        }
        }
    }
}
