/*
 * Sends one ping frame on the connection each time it runs, passing false, 2 and 0 to writePing,
 * then returns -1.
 */
package app.http2;

import tasks.Task;

public final class PingTask extends Task {

    public final FrameConnection connection;

    public PingTask(String name, FrameConnection connection) {
        super(name, true);
        this.connection = connection;
    }

    @Override 
    public long runOnce() {
        FrameConnection frameConnection = this.connection;
        frameConnection.writePing(false, 2, 0);
        return -1L;
    }
}
