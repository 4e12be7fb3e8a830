/*
 * Handles the end of an image compression: it reports progress 0 for the request, then queues the
 * request on the owning ImageCompressor's requestQueue for sending.
 */
package app.fileupload;

import com.elvalio.api.fileApi.imageProcessors.CompressionCompleteListener;

import java.io.File;

import timber.log.Timber;

public final class CompressionCallback implements CompressionCompleteListener {
    public final ImageCompressor owner;
    public final UploadRequest request;

    @Override
    public final void onComplete(File file) {
        request.callback.onProgress(0);
        if (FileApi.debugLogging) {
            Timber.Tree tree = Timber.tag("FileApi");
            tree.i("CompressorThread: compressionDone adding to request queue");
        }

        // offer does not block; if the bounded queue is full it returns false and the request is
        // not queued.
        owner.requestQueue.offer(request);
    }

    public CompressionCallback(ImageCompressor owner, UploadRequest request) {
        this.owner = owner;
        this.request = request;
    }
}
