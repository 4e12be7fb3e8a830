/*
 * A message is a mutable holder with private header fields behind accessors, the content, and the
 * multi-part fields. MessageManager sets the fields when it builds the parts of a text and reads
 * them when it writes the request headers. clone makes a copy through Object.clone, so the copy
 * shares msgContent and every other object field with the original.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * One chat message as it goes out in a SIP MESSAGE: the body is msgContent, the rest travels in
 * headers (MessageManager writes them).
 */
public final class Message implements Cloneable {

    /**
     * IM_SEND_TRYING marks a freshly built outgoing part. The three group-update values choose the
     * kind in sendGroupUpdate.
     */
    public enum MessageStatus {
        IM_SEND_TRYING, IM_GROUP_UPDATE_SUBJECT_CHANGE, IM_GROUP_UPDATE_ADD, IM_GROUP_UPDATE_REMOVE
    }

    public enum MessageType {
        IM_SEND, IM_GROUP_UPDATE_SEND
    }

    /**
     * Read through the getters for the headers. Those with only a setter are not read in this
     * class.
     */
    private String callID, fromUser, fromTag, toTag, user, ocid, qcid, groupId, msgOriginator, branch;
    private MessageStatus msgStatus;
    private MessageType msgType;
    private int sequenceNumber, e2e;
    private long timeStamp;
    /**
     * Public, so it can be read without the setter. MessageManager sends its toString as the body.
     */
    public ByteArray msgContent;
    /**
     * Adds the X-Multicast header when true.
     */
    public boolean isMulticast;
    /**
     * Set only when a text splits into more than one part. multiPartNumber then holds "i/n", as in
     * "2/3".
     */
    public boolean multiPart;
    public String multiPartNumber;

    public String getCallID() { return callID; }
    public void setCallID(String v) { callID = v; }
    public String getFromUser() { return fromUser; }
    public void setFromUser(String v) { fromUser = v; }
    public void setFromTag(String v) { fromTag = v; }
    public void setToTag(String v) { toTag = v; }
    public String getUser() { return user; }
    public void setUser(String v) { user = v; }
    public String getOcid() { return ocid; }
    public void setOcid(String v) { ocid = v; }
    public String getQcid() { return qcid; }
    public void setQcid(String v) { qcid = v; }
    public void setGroupId(String v) { groupId = v; }
    public void setMsgOriginator(String v) { msgOriginator = v; }
    public void setBranch(String v) { branch = v; }
    public void setMsgStatus(MessageStatus v) { msgStatus = v; }
    public void setMsgType(MessageType v) { msgType = v; }
    public void setSequenceNumber(int v) { sequenceNumber = v; }
    public long getTimeStamp() { return timeStamp; }
    public void setTimeStamp(long v) { timeStamp = v; }
    public void setE2E(int v) { e2e = v; }
    public void setMsgContent(ByteArray v) { msgContent = v; }

    /**
     * A shallow copy: fields of reference type, msgContent among them, are shared with the
     * original.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
