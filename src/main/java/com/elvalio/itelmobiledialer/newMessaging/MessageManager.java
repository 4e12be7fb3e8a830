/*
 * Builds and sends chat messages as SIP MESSAGE requests. createMessages splits a text into parts
 * of PART_SIZE characters and gives each part its own call id and sequence number. sendMessage
 * queues parts, and flushQueue writes each part's X- headers and hands it to the provider, then
 * empties the queue. A quote's text and author are kept in quotes by call id between
 * createMessages and flushQueue.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Turns chat messages into SIP MESSAGE requests: the kind, the group, the part number and the
 * quote go in X- headers, the text in the body. Messages are queued by sendMessage and go out on
 * flushQueue.
 */
public final class MessageManager {
    /** The largest text part of one MESSAGE, in characters. */
    public static final int PART_SIZE = 500;
    /**
     * One shared generator for every call id prefix.
     */
    private static final Random random = new Random();

    public final SIPProvider provider;
    /**
     * Counts every part ever built by this manager, so each part gets the next number.
     */
    public int sequenceNumber;
    /**
     * Guarded by the manager's lock through sendMessage and flushQueue.
     */
    private final List<Message> queue = new ArrayList<>();

    public MessageManager(SIPProvider provider) {
        this.provider = provider;
    }

    /**
     * Splits by characters of the string form, not bytes.
     */
    public static List<ByteArray> splitMessage(ByteArray text) {
        String s = text.toString();
        List<ByteArray> parts = new ArrayList<>();
        // The i == 0 test makes an empty text give one empty part, not none. A text of 1200
        // characters gives the parts 0 to 500, 500 to 1000 and 1000 to 1200.
        for (int i = 0; i == 0 || i < s.length(); i += PART_SIZE) {
            parts.add(new ByteArray(s.substring(i, Math.min(s.length(), i + PART_SIZE))));
        }
        return parts;
    }

    /**
     * User, current milliseconds and a random hex value below 0xfffff, so two prefixes made in the
     * same millisecond still differ in most cases.
     */
    public static String generateCallIdPrefix(String user) {
        return user + System.currentTimeMillis() + Integer.toHexString(random.nextInt(0xfffff));
    }

    /** The parts of a text to number (a group when isGroup), quoted when qcid is given. */
    public List<Message> createMessages(String number, ByteArray text, boolean isGroup, String quoteData,
                                        String quoteFromUser, String qcid, String groupId) {
        List<ByteArray> parts = splitMessage(text);
        // One prefix per text, so the parts' call ids differ only by their index.
        String prefix = generateCallIdPrefix(provider.username);
        long now = System.currentTimeMillis();
        List<Message> messages = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            Message m = new Message();
            // Each part's call id is the prefix plus its index, for example prefix0, prefix1 and
            // prefix2 for three parts. The same id serves as ocid.
            m.setCallID(prefix + i);
            m.setOcid(m.getCallID());
            m.setFromUser(provider.username);
            m.setUser(number);
            // The number goes in as the group id. flushQueue decides on the group header from
            // provider.isGroup on the user.
            m.setGroupId(number);
            m.setMsgContent(parts.get(i));
            m.setMsgStatus(Message.MessageStatus.IM_SEND_TRYING);
            m.setMsgType(Message.MessageType.IM_SEND);
            // Pre-increment: with sequenceNumber at 0, a three-part text gets 1, 2 and 3.
            m.setSequenceNumber(++sequenceNumber);
            // Every part of one text carries the same timestamp.
            m.setTimeStamp(now);
            m.setQcid(qcid);
            // A one-part text gets no multi-part marking. For three parts the numbers are "1/3",
            // "2/3" and "3/3".
            if (parts.size() > 1) {
                m.multiPart = true;
                m.multiPartNumber = (i + 1) + "/" + parts.size();
            }
            messages.add(m);
            // The quote is stored under each part's own call id, so every part of a quoted text
            // carries the quote headers.
            if (qcid != null) quotes.put(m.getCallID(), new String[]{quoteData, quoteFromUser});
        }
        return messages;
    }

    /**
     * Keyed by call id. flushQueue removes an entry when it sends that part.
     */
    private final java.util.Map<String, String[]> quotes = new java.util.HashMap<>();

    public synchronized void sendMessage(Message message) {
        queue.add(message);
    }

    /**
     * Sends in queue order. The queue is cleared once, after the loop has handed every message to
     * the provider.
     */
    public synchronized void flushQueue() {
        for (Message m : queue) {
            StringBuilder h = new StringBuilder("X-Msg-Type: IM\r\nX-Timestamp: ").append(m.getTimeStamp()).append("\r\n");
            // The group header appears only when the provider knows the number as a group.
            if (provider.isGroup(m.getUser())) h.append("X-Group-Id: ").append(m.getUser()).append("\r\n");
            if (m.isMulticast) h.append("X-Multicast: 1\r\n");
            if (m.multiPart) h.append("X-Multipart: ").append(m.multiPartNumber).append("\r\n");
            if (m.getQcid() != null) {
                String[] q = quotes.remove(m.getCallID());
                // Line breaks in the quote become spaces, because a CR or LF would end the header
                // line early.
                h.append("X-Qcid: ").append(m.getQcid()).append("\r\nX-Quote-From: ").append(q[1])
                        .append("\r\nX-Quote-Data: ").append(q[0].replace("\r", " ").replace("\n", " ")).append("\r\n");
            }
            provider.sendMessageRequest(m.getUser(), m.getCallID(), h.toString(), m.msgContent.toString());
        }
        // Messages queued from now on wait for the next flush.
        queue.clear();
    }

    /** A group update (subject, add, remove) to the group's members through the switch. */
    public void sendGroupUpdate(String groupId, String subject, String to, String member, String encryption,
                                Message.MessageStatus status, Message.MessageType type) {
        // Any status other than subject change or add is sent as GROUP_REMOVE.
        String kind = status == Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE ? "GROUP_SUBJECT"
                : status == Message.MessageStatus.IM_GROUP_UPDATE_ADD ? "GROUP_ADD" : "GROUP_REMOVE";
        // Each update gets a new call id. The body is the new subject for a subject change, else
        // the member.
        provider.sendMessageRequest(to, generateCallIdPrefix(provider.username),
                "X-Msg-Type: " + kind + "\r\nX-Group-Id: " + groupId + "\r\n", kind.equals("GROUP_SUBJECT") ? subject : member);
    }
}
