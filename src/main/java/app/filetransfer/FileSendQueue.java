/*
 * Sends outgoing files one at a time. A QueueWorker thread takes the head of fileQueue, sends a
 * file invite through the provider, then waits while sending stays true. When the peer's address
 * arrives, startFileSending creates a FileSendTask for that cdrID and opens its socket through
 * SocketOpener. The failure paths remove the entry, mark it 404 and call processNextFile, which
 * clears sending and notifies the worker. The queue and the wait/notify calls share this object's
 * monitor, and running and sending are volatile flags polled by the worker.
 */
package app.filetransfer;

import android.content.ContentValues;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;

import messaging.MessageDatabase;
import messaging.MessageEntry;
import timber.log.Timber;

public final class FileSendQueue {

  public SIPProvider provider;
  public final ArrayList<MessageEntry> fileQueue;
  public HashMap<String, FileSendTask> senders;
  public QueueWorker queueWorker;
  /**
   * Set true when an invite goes out and cleared by processNextFile or a failure path; the worker
   * stays parked on the current file until then.
   */
  public volatile boolean sending = false;

  public volatile boolean running = false;
  public String activeCallId = "";

  public FileSendQueue(SIPProvider sipProvider) {
    provider = sipProvider;
    fileQueue = new ArrayList<MessageEntry>();
    senders = new HashMap<String, FileSendTask>();
    running = true;
    queueWorker = new QueueWorker();
    queueWorker.start();
  }

  /**
   * The head is read but not removed here; if nothing calls removeFromFileQueue for it, the worker
   * invites the same entry again once sending clears.
   */
  public final class QueueWorker extends Thread {
    @Override
    public final void run() {
      while (running) {
        synchronized (FileSendQueue.this) {
          while (fileQueue.size() == 0) {
            try {
              // Waits in 5-second slices and re-checks the queue size after each timeout or
              // notify.
              FileSendQueue.this.wait(5000);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
        if (!running) {
          return;
        }
        MessageEntry message = null;
        synchronized (FileSendQueue.this) {
          if (fileQueue.size() > 0) {
            message = fileQueue.get(0);
          }
        }
        if (message != null) {
          sending = true;
          activeCallId = message.callerId;
          // Building FileInfo from the path digests the whole file with MD5 on this worker thread
          // before the invite is sent.
          provider.sendFileInvite(new ByteArray(message.number), new FileInfo(message
              .filePath), message.callerId);
          Timber.i("Sending invite message to: " + message.number + " " + message
              .filePath + " " + message.callerId);
          // Polls in 1-second slices; the notify in processNextFile ends a slice early.
          while (sending && running) {
            synchronized (FileSendQueue.this) {
              try {
                FileSendQueue.this.wait(1000);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns "" when no file is in progress, because processNextFile resets it.
   */
  public final String getActiveCallId() {
    Timber.i("activeCallID : " + activeCallId);
    return activeCallId;
  }

  /**
   * Removes the entry, clears sending and marks it 404 before waking the worker, so the worker
   * picks up the next head.
   */
  public final void failSendingForError(String number, String cdrID) {
    Timber.e("onFileSendingFailedForErrorMessage : cdrID: " + cdrID + " reason: " + "File sending failed");
    removeFromFileQueue(cdrID);
    sending = false;
    MessageDatabase.getInstance(provider.dialerService).updateMessageStatus(number, cdrID, 404, provider.dialerService
        .getString(R.string.sorry_file_sending_failed));
    processNextFile();
  }

  public final void processNextFile() {
    Timber.i("processNextFile : ");
    sending = false;
    activeCallId = "";
    synchronized (FileSendQueue.this) {
      // notify wakes the single worker, whether it is waiting on an empty queue or on the current
      // send.
      FileSendQueue.this.notify();
    }
  }

  /**
   * Removes only the first entry with a matching caller id; an unknown id leaves the queue
   * unchanged. It is synchronized with the worker's read of the head.
   */
  public final synchronized void removeFromFileQueue(String callerId) {
    Timber.i("removeFromFileQueue: " + callerId);
    MessageEntry msg = null;
    for (MessageEntry entry : fileQueue) {
      if (entry.callerId.equals(callerId)) {
        msg = entry;
        break;
      }
    }
    if (msg != null)
      fileQueue.remove(msg);
  }

  public final void startFileSending(int port, InetSocketAddress socketAddr, final String filepath,
      final String number, final String cdrID) {
    try {
      Timber.i("startFileSending : cdrID: " + cdrID + " path: " + filepath);
      // A null address or a cdrID that already has a sender is ignored.
      if (socketAddr != null && senders.get(cdrID) == null) {
        senders.put(cdrID, new FileSendTask(filepath, port, socketAddr, new FileSendTask.SendListener() {
          @Override
          public final void onFileSendingFailed() {
            Timber.e("onFileSendingFailed : cdrID: " + cdrID);
            try {
              // The entry is removed before sending is cleared so the worker does not invite it
              // again; sending is cleared next so the worker stops waiting even if the rest of
              // this handler throws.
              removeFromFileQueue(cdrID);
              sending = false;

              FileSendTask task = senders.get(cdrID);
              if (task != null) {
                task.active = false;
                Thread t = task.thread;
                if (t != null) {
                  t.interrupt();
                }
                senders.remove(cdrID);
                provider.onFileTransferEnded(cdrID);
              }
              MessageDatabase
                  .getInstance(provider.dialerService)
                  .updateMessageStatus(number, cdrID, 404, provider.dialerService.getString(R.string.sorry_file_sending_failed));
              processNextFile();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

        }));
        // The socket is bound and the workers are started asynchronously, so status 100 is written
        // before any data is sent.
        new Thread(new SocketOpener(senders.get(cdrID))).start();
        MessageDatabase
            .getInstance(provider.dialerService)
            .updateMessageStatus(number, cdrID, 100, provider.dialerService.getString(R.string.file_sending_started));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Updates every messages row with this caller id directly through the database handle, then
   * notifies the subscriber, message and group-message URIs so observers reload.
   */
  public final void markFileTransferFailed(String callerId) {
    MessageDatabase msgDb = MessageDatabase.getInstance(provider.dialerService);
    try {
      int deliveryStatus = 404;
      String messagecontent = "File transfer failed";
      ContentValues cv = new ContentValues();
      cv.put("deliverystatus", deliveryStatus);
      cv.put("messagecontent", messagecontent);
      msgDb.writeDb.update("messages", cv, "callerid = ?", new String[]{callerId});
      Timber.d("CallerID: " + callerId + " status: " + deliveryStatus);
      msgDb.appContext.getContentResolver().notifyChange(MessageDatabase.subscriberUri, null);
      msgDb.appContext.getContentResolver().notifyChange(MessageDatabase.messageUri, null);
      msgDb.appContext.getContentResolver().notifyChange(MessageDatabase.groupMessageUri, null);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

}
