/*
 * Mutable holder for one direct or group message: its ids, content, file path, type and status
 * codes, times, edit count, encryption flags and quoted-message data. It has no behaviour beyond
 * one getter and a toString that renders the fields as a single braces-delimited line.
 */
package messaging;

public final class MessageEntry {

    public String callerId;
    public String groupId;
    public String number;
    public String content;
    public String filePath;
    public short type = 0;
    public short status = 1;
    /**
     * Starts at 100, unlike the deliverystatus column in the messages schema, which defaults to 1.
     */
    public short deliveryStatus = 100;
    public long time;
    public long futureSendTime;
    public int editCount;
    /**
     * Held as ints rather than booleans, with the same 0 and 1 defaults as the is_encrypted and
     * is_decrypted columns added in schema version 12.
     */
    public int isEncrypted = 0;
    public int isDecrypted = 1;
    public String ocid;
    public String qcid;
    public String quoteData;
    public String quoteFromUser; // quoted message from user
    public boolean isGroup;
    public String quoteMessageFilePath; // file path of quoted message
    public String groupIdForMulticastMap;

    public String getGroupIdForMulticastMap() {
        return groupIdForMulticastMap;
    }

    @Override
    public String toString() {
        // Keys with no backing field (messageId, id, mimeType, timeStamp, pendingFlag,
        // isMulticast) print as fixed 0, null or false, so every entry yields the same key set;
        // string fields are wrapped in single quotes, and a null string prints as null inside
        // them.
        return "MessageEntry{" +
                "messageId=" + 0 +
                ", editCount=" + editCount +
                ", groupId='" + groupId + '\'' +
                ", number='" + number + '\'' +
                ", content='" + content + '\'' +
                ", type=" + type +
                ", status=" + status +
                ", delivery_status=" + deliveryStatus +
                ", id=" + 0 +
                ", time=" + time +
                ", futureSendTime=" + futureSendTime +
                ", callerId='" + callerId + '\'' +
                ", filePath='" + filePath + '\'' +
                ", mimeType='" + null + '\'' +
                ", timeStamp=" + 0 +
                ", pendingFlag=" + false +
                ", isGroup=" + isGroup +
                ", isEncrypted=" + isEncrypted +
                ", isDecrypted=" + isDecrypted +
                ", isMulticast=" + 0 +
                ", ocid='" + ocid + '\'' +
                ", qcid='" + qcid + '\'' +
                ", quoteData='" + quoteData + '\'' +
                ", quoteFromUser='" + quoteFromUser + '\'' +
                ", quoteMessageFilePath='" + quoteMessageFilePath + '\'' +
                ", groupIdForMulticastMap='" + groupIdForMulticastMap + '\'' +
                '}';
    }
}
