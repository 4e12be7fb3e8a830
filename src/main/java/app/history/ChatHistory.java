package app.history;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One history download: the request, the nonce, which numbered packets arrived, and the messages
 * by call id and by message (the parts of a multipart message share sender, receiver and time).
 */
public final class ChatHistory {
    public String endTime;
    public String chatId;
    public String groupId;
    public String nonce;
    public boolean[] receivedPackets;
    public int totalPackets;
    public final Map<String, HistoryMessage> messagesByCallId = new HashMap<>();
    public final Map<String, List<HistoryMessage>> messageGroups = new LinkedHashMap<>();
    public final Comparator<HistoryMessage> messageComparator = (a, b) -> Integer.compare(a.partNumber, b.partNumber);

    public final class HistoryMessage {
        public String fromUser;
        public String toUser;
        public String text;
        public long timestamp;
        public int status;
        public String groupId;
        public String callId;
        public int partNumber;
        public int editCount;
        public long futureTimestamp;
    }
}
