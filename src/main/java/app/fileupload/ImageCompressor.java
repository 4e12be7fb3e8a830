/*
 * Runs an endless worker thread that takes each upload request from FileApi.compressQueue,
 * compresses its files one at a time, and then passes the request on through CompressionCallback.
 * Interruption ends the thread. Any other exception is logged and reported to the request's
 * callback, and the loop goes on to the next request.
 */
package app.fileupload;

import android.content.Context;

import com.elvalio.api.fileApi.imageProcessors.ImageVideoCompressUtilKt;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;

import timber.log.Timber;

/**
 * Takes uploads from FileApi.compressQueue, puts the compressed copy of each file in its place
 * (images scaled, videos compressed, others as they are) and hands the request to requestQueue.
 */
public final class ImageCompressor extends Thread {
    public final Context context;
    public final ArrayBlockingQueue<UploadRequest> requestQueue;

    public ImageCompressor(Context context, ArrayBlockingQueue<UploadRequest> requestQueue) {
        super("ImageCompressor");
        this.context = context;
        this.requestQueue = requestQueue;
    }

    @Override
    public void run() {
        while (true) {
            UploadRequest request = null;
            try {
                request = FileApi.compressQueue.take();
                File last = null;
                for (Map.Entry<String, File> entry : request.uploadFiles.entrySet()) {
                    // compressFile reports through a callback, so a latch per file makes the
                    // thread wait until the compressed file has replaced the entry's value.
                    CountDownLatch done = new CountDownLatch(1);
                    ImageVideoCompressUtilKt.Companion.compressFile(context, entry.getValue(), context.getCacheDir(), file -> {
                        entry.setValue(file);
                        done.countDown();
                    });
                    done.await();
                    // last ends as the final entry's compressed file, or stays null when the
                    // request has no files.
                    last = entry.getValue();
                }
                new CompressionCallback(this, request).onComplete(last);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                Timber.tag("FileApi").e(e, "CompressorThread");
                request.callback.onError(e);
            }
        }
    }
}
