/*
 * Wraps a multipart entity so that every byte written passes through ProgressStream.
 * ProgressStream counts the bytes and reports them, as a percentage of the expected total, to the
 * upload callback under the given key.
 */
package app.transfer;

import com.elvalio.itelmobiledialer.profile.FileTransferTask;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Multipart upload body that reports the upload progress while it is written.
 */
public final class UploadBody extends MultipartEntity {
    public FileTransferTask.UploadCallback listener;
    public String key;
    public long totalLength;

    public UploadBody(FileTransferTask.UploadCallback listener, String key, long totalLength) {
        this.listener = listener;
        this.key = key;
        this.totalLength = totalLength;
    }

    @Override
    public final void writeTo(OutputStream outputStream) throws IOException {
        // A new ProgressStream is made on each call, so the count restarts at zero every time the
        // body is written.
        super.writeTo(new ProgressStream(outputStream, listener, key, totalLength));
    }

    public final static class ProgressStream extends FilterOutputStream {

        public long count;
        public FileTransferTask.UploadCallback listener;
        public long totalLength;
        public String key;

        public ProgressStream(OutputStream outputStream, FileTransferTask.UploadCallback listener, String key, long totalLength) {
            super(outputStream);
            this.listener = listener;
            count = 0L;
            this.key = key;
            this.totalLength = totalLength;
        }

        /**
         * Integer percentage capped at 100, so 512 of 2048 gives "25%"; a zero total returns "0"
         * with no percent sign. UploadHelper passes only the file length while the count also
         * includes the multipart framing and text parts. The count can therefore pass the total,
         * and the cap holds the report at 100%.
         */
        public final String percentOf(long current, long total) {
            if (total == 0) {
                return "0";
            }
            long p = (current * 100) / total;
            if (p > 100L) {
                p = 100L;
            }
            return p + "%";
        }

        /**
         * FilterOutputStream's own array write would call write(int) once per byte; overriding it
         * sends the block in one call and counts it once.
         */
        @Override
        public final void write(byte[] buffer, int offset, int length) throws IOException {
            // Counted after the underlying write, so the count only includes bytes already passed
            // on; each call triggers one progress report.
            out.write(buffer, offset, length);
            count += length;
            Timber.e(" " + count);
            if (listener != null)
                listener.updateUploadProgress(key, percentOf(count, totalLength));
        }

        @Override
        public final void write(int i) throws IOException {
            out.write(i);
            count += 1L;
            Timber.e(" " + count);
            if (listener != null)
                listener.updateUploadProgress(key, percentOf(count, totalLength));
        }
    }
}
