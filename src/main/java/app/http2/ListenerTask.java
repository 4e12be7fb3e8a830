/*
 * Hands one new stream to the connection's listener as a one-shot task; if the listener throws
 * IOException, the failure is logged with the connection's hostname and the stream is closed with
 * PROTOCOL_ERROR.
 */
package app.http2;

import java.io.IOException;
import java.util.List;

import okhttp3.internal.http2.ErrorCode;
import platform.Http2;
import tasks.Task;

public final class ListenerTask extends Task {

    public final FrameStream stream;

    public final FrameConnection.ConnectionReader reader;

    public final List list;

    public ListenerTask(String name, FrameStream stream, FrameConnection.ConnectionReader reader, List list) {
        super(name, true);
        this.stream = stream;
        this.reader = reader;
        this.list = list;
    }

    @Override
    public long runOnce() {
        try {
            this.reader.connection.listener.onStream(this.stream);
            return -1L;
        } catch (IOException e) {
            Http2.Companion companion = Http2.COMPANION;
            Http2.LOGGER.log(android.support.v4.media.e_2.b("Http2Connection.Listener failure for ").append(this.reader.connection.hostname).toString(), 4, e);
            // An IOException from closing the stream is swallowed, so every path through runOnce
            // returns -1.
            try {
                this.stream.close(ErrorCode.PROTOCOL_ERROR, e);
                return -1L;
            } catch (IOException ignored) {
                return -1L;
            }
        }
    }
}
