/*
 * A dispatcher thread for queued transfers. run blocks on the shared queue, hands UPLOAD requests
 * to a single-thread compress executor as UploadTask, and hands DOWNLOAD requests to a
 * single-thread request executor as DownloadTask. Uploads therefore run one at a time and
 * downloads one at a time, but an upload and a download can run together. UploadTask calls
 * addImageHash for requests marked encrypted, which adds a Fletcher-32 checksum of the image file
 * to the form data as "hash".
 */
package app.fileupload;

import com.elvalio.api.fileApi.types.RequestType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public final class ImageCompressorThread extends Thread {
    public ArrayBlockingQueue<UploadRequest> requestQueue;
    public boolean running;
    public String convertToMd5;
    public ExecutorService requestExecutor;
    public ExecutorService compressExecutor;

    public ImageCompressorThread(ArrayBlockingQueue requestQueue) {
        this.convertToMd5 = "CompressorThread";
        this.requestQueue = requestQueue;
        this.requestExecutor = Executors.newSingleThreadExecutor();
        this.compressExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public final void run() {
        this.running = true;

        while(this.running) {
            try {
                // take blocks until a request arrives. An interrupt lands in the catch below, is
                // logged, and the loop waits again for as long as running stays true.
                UploadRequest task = this.requestQueue.take();
                if (task != null) {
                    Timber.Tree timber;
                    if (FileApi.debugLogging) {
                        timber = Timber.tag("FileApi");
                        timber.i("UploadDownloadThread: going to process upload/download " + task.requestType);
                    }

                    // Requests of any other type are taken off the queue and dropped without a
                    // callback.
                    if (task.requestType == RequestType.UPLOAD) {
                        if (FileApi.debugLogging) {
                            timber = Timber.tag("FileApi");
                            timber.i("UploadDownloadThread: makeSynchronizedRequest() UPLOAD");
                        }

                        this.compressExecutor.execute(new UploadTask(this, task, 0));
                    } else if (task.requestType == RequestType.DOWNLOAD) {
                        if (FileApi.debugLogging) {
                            timber = Timber.tag("FileApi");
                            timber.i("UploadDownloadThread: makeSynchronizedRequest() DOWNLOAD");
                        }

                        this.requestExecutor.execute(new DownloadTask(this, task, 0));
                    }
                }
            } catch (Exception e) {
                Timber.tag(this.convertToMd5).i(e, "Error : ");
            }
        }

    }

    /**
     * requestParam.uploadFiles must be non-null, because it is read before the try. When there is
     * no "imageFile" entry nothing is added, and read errors are logged without adding a hash.
     */
    public final void addImageHash(UploadRequest requestParam) {
        File uploadFile = requestParam.uploadFiles.get("imageFile");
        if (uploadFile != null) {
            try {
                String filePath = uploadFile.getAbsolutePath();
                FileInputStream in = new FileInputStream(new File(filePath));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];

                int len;
                while((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }

                in.close();
                byte[] data = out.toByteArray();
                // Pads an odd-length file with one zero byte so that it splits into whole 16-bit
                // words. For example, bytes 01 02 03 become the words 0x0102 and 0x0300.
                if (data.length % 2 == 1) {
                    data = ByteBuffer.allocate(data.length + 1).put(data).put((byte)0).array();
                }

                // Fletcher-32 checksum over big-endian 16-bit words
                int totalLen = data.length / 2;
                long t1 = 65535L;
                long t2 = 65535L;
                int i = 0;

                // Words are summed in batches of at most 359, and both sums are folded back to
                // about 16 bits after each batch.
                while (totalLen > 0) {
                    int maxLen = 359;
                    if (totalLen <= 359) {
                        maxLen = totalLen;
                    }

                    totalLen -= maxLen;

                    do {
                        t1 += (long) ((data[i] & 0xff) << 8 | data[i + 1] & 0xff);
                        t2 += t1;
                        i += 2;
                    } while(--maxLen > 0);

                    t1 = (t1 >> 16) + (t1 & 0xffffL);
                    t2 = (t2 >> 16) + (t2 & 0xffffL);
                }

                // The final fold packs t2 into the high half and t1 into the low half, returned as
                // the decimal string of a long. For bytes 01 02 03 the sums end at t1 = 1026 and
                // t2 = 1284, giving 1284 << 16 | 1026 = "84149250". An empty file skips the loop
                // and gives "4294967295".
                String result = String.valueOf((t2 & 0xffffL) + (t2 >> 16) << 16 | (t1 & 0xffffL) + (t1 >> 16));

                requestParam.formData.put("hash", result);
            } catch (Exception ex) {
                Timber.tag(this.convertToMd5).e(ex, "Cannot generate image hash");
            }

        }
    }
}
