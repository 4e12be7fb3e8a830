/*
 * Timer task that stops a receiver's keep-alive loop and cancels its timer when it fires.
 */
package app.filetransfer;

import java.util.TimerTask;

public final class StopTimerTask extends TimerTask {

    public final FileReceiver receiver;

    public StopTimerTask(FileReceiver receiver) {
        super();
        this.receiver = receiver;
    }

    @Override
    public void run() {
        FileReceiver.stopReceiving(receiver);
    }
}
