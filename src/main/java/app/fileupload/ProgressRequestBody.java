/*
 * Request body that streams a file in reads of up to 2048 bytes. After each chunk it reports the
 * cumulative byte count to a ProgressListenerAdapter. The file's length serves both as the
 * declared content length and as the progress total.
 */
package app.fileupload;

import okhttp3.internal.Util;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public final class ProgressRequestBody extends RequestBody {
    public final File file;
    public final String mediaType;
    public final ProgressListener listener;

    public ProgressRequestBody(File file, String mediaType, ProgressListener progressListener) {
        this.file = file;
        this.mediaType = mediaType;
        this.listener = progressListener;
    }

    @Override // okhttp3.RequestBody
    public final long contentLength() {
        return this.file.length();
    }

    @Override // okhttp3.RequestBody
    public final MediaType contentType() {
        // An unparsable media type string yields null, which OkHttp treats as having no content
        // type.
        return MediaType.parse(this.mediaType);
    }

    @Override // okhttp3.RequestBody
    public final void writeTo(BufferedSink bufferedSink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(this.file);
            long totalRead = 0;
            while (true) {
                // Up to 2048 bytes go directly into the sink's buffer; -1 marks the end of the
                // file.
                long read = source.read(bufferedSink.buffer(), 2048L);
                if (read == -1) {
                    return;
                }
                totalRead += read;
                // Flushing each chunk hands it on before progress is reported, so progress follows
                // flushed bytes rather than merely buffered ones.
                bufferedSink.flush();
                // The listener is cast to ProgressListenerAdapter because the interface declares
                // no method. Any other implementation fails with ClassCastException.
                ProgressListener progressListener = this.listener;
                // The length is read again for every chunk, so a file that changes size during the
                // upload changes the reported total.
                long length = this.file.length();
                ((ProgressListenerAdapter) progressListener).onProgress(totalRead, length);
            }
        } finally {
            // The source is closed on both normal completion and exceptions, and any error on
            // close is ignored.
            Util.closeQuietly(source);
        }
    }

    public interface ProgressListener {
    }
}
