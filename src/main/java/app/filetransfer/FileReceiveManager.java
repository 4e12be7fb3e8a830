/*
 * Keeps one FileReceiver per call id in receivers. startFileReceiving registers a receiver with
 * completion and failure callbacks, starts it through SocketStarter on a new thread, and inserts a
 * "receiving a file" message row. Either callback stops the receiver thread, updates or deletes
 * that row, drops the map entry and tells the provider the transfer ended. The map is guarded by
 * this manager's monitor: startFileReceiving is synchronized and the callbacks hold the lock only
 * around single map operations.
 */
package app.filetransfer;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.ims.MessageFragment;
import com.elvalio.itelmobiledialer.ims.MessageFragmentGroup;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;

import messaging.MessageDatabase;
import messaging.MessageEntry;
import timber.log.Timber;

public final class FileReceiveManager {
  public SIPProvider provider;
  public HashMap<String, FileReceiver> receivers;

  public FileReceiveManager(SIPProvider sipProvider) {
    receivers = new HashMap<String, FileReceiver>();
    provider = sipProvider;
  }

  public final synchronized void startFileReceiving(final FileInfo info, int port, InetSocketAddress socketAddr, final String number,
      final String callId) {
    // A null address or a call id that already has a receiver is ignored, so a repeated start does
    // not create a second receiver.
    if (socketAddr == null || receivers.get(callId) != null) {
      return;
    }
    Timber.i("File receiving started :  CallID: " + callId);
    try {
      receivers.put(callId,
          new FileReceiver(info, port, socketAddr, new FileReceiver.ReceiverCallback() {

            @Override
            public final void onFileReceived() {
              Timber.i("onFileReceived :  CallID: " + callId);
              try {
                FileReceiver receiver;
                // The lock covers only the lookup; the database work and provider call run outside
                // it.
                synchronized (FileReceiveManager.this) {
                  receiver = receivers.get(callId);
                }
                if (receiver != null) {
                  // active is cleared before the interrupt so the receiver's loop sees it should
                  // stop once it wakes.
                  receiver.active = false;
                  Thread t = receiver.receiverThread;
                  if (t != null) {
                    t.interrupt();
                  }
                  String content = provider.dialerService.getString(R.string.you_have_received_a_file);
                  File receivedFile = new File(receiver.getFilePath());
                  // The row matching this number and call id is set to status 200 with the
                  // received-file text.
                  MessageDatabase
                      .getInstance(provider.dialerService)
                      .updateMessageStatus(number, callId, 200, provider.dialerService.getString(R.string.you_have_received_a_file));
                  synchronized (FileReceiveManager.this) {
                    receivers.remove(callId);
                  }
                  provider.onFileTransferEnded(callId);
                }
              } catch (Exception e) {
                e.printStackTrace();
              }

            }

            @Override
            public final void onFileTransferFailed() {
              Timber.i("onFileTransferFailed :  CallID: " + callId);
              try {
                FileReceiver receiver;
                synchronized (FileReceiveManager.this) {
                  receiver = receivers.get(callId);
                }
                if (receiver != null) {
                  receiver.active = false;
                  Thread t = receiver.receiverThread;
                  if (t != null) {
                    t.interrupt();
                  }
                  String content = provider.dialerService.getString(R.string.sorry_file_reiving_failed);
                  File receivedFile = new File(receiver.getFilePath());
                  MessageDatabase
                      .getInstance(provider.dialerService)
                      .deleteFailedFile(number, callId);
                  synchronized (FileReceiveManager.this) {
                    receivers.remove(callId);
                  }
                  provider.onFileTransferEnded(callId);
                }
              } catch (Exception e) {
                e.printStackTrace();
              }

            }

          }));
      // This runs after the put, so the lookup returns the receiver just created.
      new Thread(new SocketStarter(receivers.get(callId))).start();
      MessageEntry receivedFile = new MessageEntry();
      receivedFile.filePath = receivers.get(callId).getFilePath();
      receivedFile.time = System.currentTimeMillis();
      receivedFile.number = number;
      receivedFile.groupId = "";
      try {
        // Status is 0 when the matching one-to-one chat screen is resumed, otherwise 1. groupId
        // was just set to "", so the group branch matches only when the current group id is also
        // empty. Any exception during the check falls back to 0.
        if ((MessageFragment.resumed && number
            .equalsIgnoreCase(MessageFragment.phoneNumber)) || (MessageFragmentGroup.resumed && receivedFile.groupId
            .equalsIgnoreCase(MessageFragmentGroup.currentGroupId))) {
          receivedFile.status = 0;
        } else {
          receivedFile.status = 1;
        }
      } catch (Exception e) {
        receivedFile.status = 0;
      }
      receivedFile.content = provider.dialerService.getString(R.string.receiving_a_file);
      receivedFile.type = 1;
      receivedFile.callerId = callId;
      receivedFile.deliveryStatus = 2;
      MessageDatabase.getInstance(provider.dialerService).insertMessage(receivedFile);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

}
