/*
 * Binds a UDP socket for a FileSendTask on the first free port from 30000 plus a random offset
 * under 1000. It then sets a receive timeout and starts the task's receive and send workers, each
 * on its own thread.
 */
package app.filetransfer;

import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.net.DatagramSocket;

import timber.log.Timber;

public final class SocketOpener implements Runnable {
  public final FileSendTask sender;

  public SocketOpener(final FileSendTask sender) {
    this.sender = sender;
  }

  @Override
  public final void run() {
    try {
      Timber.d("Creating and connecting socket");
      sender.socket = null;
      // E.g. num 250 tries port 30250, then 30251, 30252 and so on, one step per failed bind,
      // until a bind succeeds.
      int num = NetworkUtil.getRandomNumber() % 1000;
      int retryCount = 0;
      while (sender.socket == null) {
        try {
          sender.socket = new DatagramSocket(retryCount + num + 30000);
        } catch (Exception e) {
          e.printStackTrace();
        }
        retryCount++;
      }
      Timber.i("Socket Created at : " + sender.socket.getLocalSocketAddress().toString());
      // Blocking receives on this socket throw a timeout after 1000 ms instead of waiting
      // indefinitely.
      sender.socket.setSoTimeout(1000);
      new Thread(sender.new ReceiveWorker(sender.remoteAddress)).start();
      // The send thread is stored on the task so the failure handler in FileSendQueue can
      // interrupt it.
      sender.thread = new Thread(sender.new SendWorker());
      sender.thread.start();
    } catch (Exception e) {
      Timber.e("Socket exeption inside start sending function");
      e.printStackTrace();
    }
  }
}
