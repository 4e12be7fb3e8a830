/*
 * Turns string-array commands into outgoing messaging actions: group subject and membership
 * updates, file sends, plain and group text, quotes, and per-contact options. Each method reads
 * positional fields from its array, with the first field as the destination, and checks that
 * field. It then hands the work to the SIPProvider, through its message manager, its file queue,
 * or its quote and option calls. Several methods parse an integer field only to validate it, so a
 * malformed value can abort the call.
 */
package app.messaging;

import android.text.TextUtils;

import com.babilonm.app.R;
import com.google.android.gms.internal.firebase_auth_api.bf;
import com.google.android.gms.internal.firebase_auth_api.AppStrings;
import app.filetransfer.FileSendQueue;
import app.prefs.UserPrefs;
import messaging.MessageDatabase;
import messaging.MessageEntry;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.newMessaging.MessageManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public final class OutgoingMessageSender {
    public static OutgoingMessageSender instance;
    /**
     * Starts null and must be assigned before any sender runs, since every method reaches its work
     * through it.
     */
    public SIPProvider sipProvider;
    /**
     * Created with the name "messageQuote" and used only by sendGroupQuote and sendQuote to record
     * field counts and values.
     */
    public bf quoteLog = new bf("messageQuote");

    /**
     * Creates the instance on the first call and returns that same object afterwards; its
     * sipProvider is still null at that point.
     */
    public static OutgoingMessageSender getInstance() {
        if(instance == null) {
            instance= new OutgoingMessageSender();
        }
        return instance;
    }

    /* subject change. */
    public final void changeGroupSubject(final String m[]) throws Exception {
        // The third field is parsed only as a check: a value such as "x" throws
        // NumberFormatException before anything is sent, even when the first field is empty.
        if(m != null && m.length >= 3)
        {
            Integer.parseInt(m[2]);
        }

        if(m == null || m[0] == null || m[0].length() == 0)
        {
            return;
        }

        // The first field fills both the first and third arguments, m[1] goes second and the
        // fourth is empty, so m must hold at least two fields here.
        this.sipProvider.messageManager.sendGroupUpdate(m[0], m[1], m[0], "", "1", Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE, Message.MessageType.IM_GROUP_UPDATE_SEND);
    }

    /**
     * Same field layout and checks as changeGroupSubject, but m[1] moves to the fourth argument
     * and the status marks a removal.
     */
    public final void removeGroupMember(final String m[]) throws Exception {
        if(m != null && m.length >= 3)
        {
            Integer.parseInt(m[2]);
        }

        if(m == null || m[0] == null || m[0].length() == 0)
        {
            return;
        }

        this.sipProvider.messageManager.sendGroupUpdate(m[0], "", m[0], m[1], "1", Message.MessageStatus.IM_GROUP_UPDATE_REMOVE, Message.MessageType.IM_GROUP_UPDATE_SEND);
    }

    /**
     * Identical to removeGroupMember apart from the status, which marks an addition.
     */
    public final void addGroupMember(String m[]) throws Exception {
        if(m != null && m.length >= 3)
        {
            Integer.parseInt(m[2]);
        }

        if(m == null || m[0] == null || m[0].length() == 0)
        {
            return;
        }

        this.sipProvider.messageManager.sendGroupUpdate(m[0], "", m[0], m[1], "1", Message.MessageStatus.IM_GROUP_UPDATE_ADD, Message.MessageType.IM_GROUP_UPDATE_SEND);
    }

    /* File transfer */
    public final void sendFile(final String m[]) {
        // The destination needs at least two characters, so a null array, a null first field or a
        // one-character number returns silently, while a bad file below shows a message.
        if( m != null && m[0] != null && m[0].length()>1 ){
            final File f = new File( m[1] );
            if(!(f.exists() && f.canRead() && f.length()>0) ){
                AppLog.showMessage(AppStrings.getString(R.string.sorry_file_sending_failed));
                return;
            }
            final FileSendQueue queue = this.sipProvider.fileSendQueue;
            final String number = m[0];
            final String path = m[1];
            final MessageEntry entry = new MessageEntry();
            entry.filePath = path;
            entry.time = System.currentTimeMillis();
            entry.number = number;
            entry.groupId = "";
            entry.type = 0;
            entry.content = queue.provider.dialerService.getString(R.string.sending_a_file);
            entry.status = 0;
            // Joins number, current time, the NetworkUtil.getUniqueId value and the path's hash
            // into one id; the time is read again here, so it can differ from entry.time.
            entry.callerId = number + System.currentTimeMillis() + NetworkUtil.getUniqueId() + path.hashCode();
            entry.deliveryStatus = -1;
            // Written to the database before queuing, so the entry is stored even if starting the
            // worker below throws.
            MessageDatabase.getInstance(queue.provider.dialerService).createMessageLog(entry);
            synchronized (queue) {
                queue.fileQueue.add(entry);
            }
            Timber.i("file added: " + entry.number + " " + entry.filePath + " " + entry.callerId);
            // start the sender thread if it is not running yet
            try {
                final Thread senderThread = queue.queueWorker;
                // Starts a new worker when none exists or the previous one has finished; a live
                // worker is only woken by the notify below.
                if (senderThread == null || !senderThread.isAlive()) {
                    (queue.queueWorker = queue.new QueueWorker()).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // notify needs the queue's monitor held, or Java throws IllegalMonitorStateException;
            // it wakes one thread waiting on the queue, if any.
            synchronized (queue) {
                queue.notify();
            }
        }
    }

    /* multiparted message for long text message*/
    public final void sendMultipartMessage(final String m[]) {
        if(m == null || m[0] == null || m[0].length() == 0)
        {
            return;
        }
        int messageType;
        // Here a bad third field is only printed and ignored, unlike the group update methods,
        // where it aborts the call.
        if(m.length >= 3)
        {
            try
            {
                Integer.parseInt(m[2]);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        try
        {
            // An absent or non-numeric fourth field gives 0, and only 1 marks each part as
            // multicast further down.
            messageType = (m.length >= 4)?Integer.parseInt(m[3]):0;
        }
        catch (Exception e)
        {
            messageType = 0;
            e.printStackTrace();
        }

        final String number = NetworkUtil.formatNumber(m[0]);
        final String text = m[1];
        final MessageManager messageManager = this.sipProvider.messageManager;
        // All parts share one timestamp and one call id prefix, while each takes the next value of
        // the manager's sequence counter.
        final List<ByteArray> parts = MessageManager.splitMessage(new ByteArray(text));
        final List<Message> messages = new ArrayList<>();
        final long timeStamp = System.currentTimeMillis();
        final String callIdPrefix = MessageManager.generateCallIdPrefix(messageManager.provider.username);
        int partNumber = 0;
        for (ByteArray part : parts) {
            final Message message = new Message();
            // partNumber is used before its increment, so a three-part text gets ids ending 0, 1
            // and 2 with labels 1/3, 2/3 and 3/3; a single part keeps suffix 0 and no label.
            message.setCallID(callIdPrefix + partNumber);
            message.setFromUser(messageManager.provider.username);
            // Drops the first character of the decimal hash: -12345 gives "12345", while 12345
            // gives "2345".
            message.setFromTag(("" + message.getCallID().hashCode()).substring(1));
            message.setMsgContent(part);
            message.setMsgStatus(Message.MessageStatus.IM_SEND_TRYING);
            message.setMsgType(Message.MessageType.IM_SEND);
            message.setSequenceNumber(++messageManager.sequenceNumber);
            message.setTimeStamp(timeStamp);
            message.setE2E(0);
            message.setToTag(messageManager.provider.localTag);
            message.setUser(number);
            message.setOcid(message.getCallID());
            message.setGroupId(number);
            if (!TextUtils.isEmpty(null)) {
                message.setMsgOriginator(null);
            } else {
                message.setMsgOriginator(message.getFromUser());
            }
            if (!TextUtils.isEmpty(null)) {
                message.setQcid(null);
            }
            if (!TextUtils.isEmpty(null)) {
                message.setQcid(null);
            }
            if (messageType == 1) {
                message.isMulticast = true;
            }
            final ByteArray branch = new ByteArray();
            branch.append("z9hG4bK21584");
            messageManager.provider.appendRandom(branch);
            message.setBranch(branch.toString());
            if (parts.size() > 1) {
                message.multiPart = true;
                partNumber++;
                message.multiPartNumber = "" + partNumber + "/" + parts.size();
                Timber.d("Multipart Message created: m.multiPart: " + message.multiPart
                        + " m.multiPartNumber: " + message.multiPartNumber);
            }
            messages.add(message);
        }
        // All parts are sent before a single flushQueue, and the builder rejoins their contents
        // into the full text.
        final StringBuilder builder = new StringBuilder();
        for (Message message : messages) {
            messageManager.sendMessage(message);
            builder.append(message.msgContent.toString());
        }
        messageManager.flushQueue();
        // the whole text is reported as one message built from the first part
        final Message sentMessage = (Message) messages.get(0).clone();
        sentMessage.msgContent = new ByteArray(builder.toString());
        messageManager.provider.onMessageSent(sentMessage, text);
    }


    public final void resendGroupMessage(final String m[]) throws Exception {
        if(m == null || m[0] == null || m[0].length()==0)
        {
            return;
        }
        final String number = NetworkUtil.formatNumber(m[0]);
        if(m.length >= 3) {
            Integer.parseInt(m[2]);
        }
        if(!number.equals(UserPrefs.getUsername())){
            final String text = m[1];
            final MessageManager messageManager = this.sipProvider.messageManager;
            // createMessages does the splitting here; sending, flushing and reporting then follow
            // the same steps as sendMultipartMessage.
            final List<Message> messages = messageManager.createMessages(number, new ByteArray(text), false, null, null, null, null);
            final StringBuilder builder = new StringBuilder();
            for (Message message : messages) {
                messageManager.sendMessage(message);
                builder.append(message.msgContent.toString());
            }
            messageManager.flushQueue();
            final Message sentMessage = (Message) messages.get(0).clone();
            sentMessage.msgContent = new ByteArray(builder.toString());
            messageManager.provider.onMessageSent(sentMessage, text);
        }
        else{
            AppLog.showMessage(AppStrings.getString(R.string.you_shall_not_be_able_send_message_to_yourself));
        }
    }
    // this message is actually a quote message. haves the same data layout as simple quote message but contains data for group
    public final void sendGroupQuote(final String m[]){
        if(m != null && m[0] != null && m[0].length() != 0){
            quoteLog.info("processOutGoingGroupQuoteMessage message length = "+m.length);
            final String number = NetworkUtil.formatNumber(m[0]);
            if(m.length >= 3) {
                Integer.parseInt(m[2]);
            }
            // Needs six fields: m[1] text, m[3] quoted data, m[4] logged as qcid, m[5] as
            // quoteFromUser; m[5] is passed before m[4].
            if(m.length >= 6) {
                quoteLog.info("sending to sip provider....");
                quoteLog.info("groupId = " + number + ", data =" + m[1] +
                        ", quote data = " + m[3] + ", qcid =" + m[4] + " quoteFromUser = " + m[5]);
                // true selects the group form, and no self-address check is made here, unlike
                // sendQuote.
                this.sipProvider.sendQuoteMessage(number, m[1], true, new ByteArray( m[3] ), m[5], m[4]);
            }
            else{
                quoteLog.info("group quote message not sent, too few fields, length = " + m.length);
            }
        }
    }
    /* quote message */
    public final void sendQuote(final String m[]){
        if(m != null && m[0] != null && m[0].length() != 0){
            quoteLog.info("processOutGoingQuoteMessage message length = "+m.length);
            final String number = NetworkUtil.formatNumber(m[0]);
            if(m.length >= 3) {
                Integer.parseInt(m[2]);
            }
            // Both a self-addressed number and an array shorter than six fields reach the else
            // branch and show the same message.
            if(!number.equals(UserPrefs.getUsername()) && m.length >= 6){
                quoteLog.info("sending to sip provider....");
                quoteLog.info("number = " + number + ", data =" + m[1] +
                        ", quote data = " + m[3] + ", qcid =" + m[4] + " quoteFromUser = " + m[5]);
                this.sipProvider.sendQuoteMessage(number, m[1], false, new ByteArray( m[3] ), m[5], m[4]);
            }
            else{
                AppLog.showMessage(AppStrings.getString(R.string.you_shall_not_be_able_send_message_to_yourself));
            }
        }
    }

    public final void enableOption(final String m[]) throws Exception {
        // At least five fields are needed, since m[1] to m[4] all feed setOption; a sixth field is
        // only checked as an integer.
        if(m == null || m.length <= 4 || m[0] == null || m[0].length() == 0)
        {
            return;
        }
        final String number = NetworkUtil.formatNumber(m[0]);
        if(m.length >= 6) {
            Integer.parseInt(m[5]);
        }

        if(!number.equals(UserPrefs.getUsername())){
            // m[3] must parse as a long and m[4] as an int, or NumberFormatException leaves the
            // method; {"555", "a", "b", "42", "2"} passes 42 and 2 with the flag true.
            this.sipProvider.setOption(NetworkUtil.formatNumber(m[0]), m[1], m[2], Long.parseLong(m[3]), Integer.parseInt(m[4]), true);
        }
        else{
            AppLog.showMessage(AppStrings.getString(R.string.you_shall_not_be_able_send_message_to_yourself));
        }
    }

    /**
     * Mirror of enableOption with the same five-field layout and checks; only the flag passed to
     * setOption is false.
     */
    public final void disableOption(final String m[]) throws Exception {
        if(m == null || m.length <= 4 || m[0] == null || m[0].length() == 0)
        {
            return;
        }
        final String number = NetworkUtil.formatNumber(m[0]);
        if(m.length >= 6) {
            Integer.parseInt(m[5]);
        }

        if(!number.equals(UserPrefs.getUsername())){
            this.sipProvider.setOption(NetworkUtil.formatNumber(m[0]), m[1], m[2], Long.parseLong(m[3]), Integer.parseInt(m[4]), false);
        }
        else{
            AppLog.showMessage(AppStrings.getString(R.string.you_shall_not_be_able_send_message_to_yourself));
        }
    }
}
