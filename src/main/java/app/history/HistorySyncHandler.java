/*
 * Requests chat history from a server over UDP and stores the messages in the local message
 * database. A broadcast starts a HistoryRequestTask, which waits for the previous retry thread,
 * replaces the shared ChatHistory, sends an auth packet and starts a HistoryRetryTask. Each
 * received datagram goes to handlePacket. A nonce reply there is answered with a hashed message
 * request. A data packet instead adds its HistoryMessage entries to history, marks its sequence
 * number and wakes the retry thread. The retry task resends whatever is still missing for up to
 * five rounds, then joins multipart texts, maps them to MessageEntry rows, writes individual and
 * group rows and broadcasts that history arrived.
 */
package app.history;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.prefs.UserPrefs;

import messaging.MessageDatabase;
import messaging.MessageEntry;

import com.google.android.gms.internal.firebase_auth_api.ChatNumberLookups;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.profile.FileTransferTask;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteArrayCrypto;
import com.elvalio.itelmobiledialer.util.FileMarkerParser;
import com.elvalio.itelmobiledialer.util.MimeTypeResolver;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import broadcast.LocalBroadcaster;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import util.LogFormatter;

import timber.log.Timber;

public final class HistorySyncHandler {
    /**
     * Assigned from outside this class. Every packet is sent to provider.serverAddress through
     * provider.sendPacket, and the save phase uses its dialerService and requestGroupInfo, so it
     * must be set before any request runs or any packet is handled.
     */
    public SIPProvider provider;
    public Context context;
    public HistoryRetryTask retryTask;
    /**
     * The retry thread of the latest request. A new request joins it before replacing history, and
     * handlePacket interrupts it after each data packet to cut its three-second sleep short.
     */
    public Thread thread;
    /**
     * State of the request in progress: nonce, chat key, end time, received-packet flags and
     * parsed messages. handlePacket fills it on the receiving thread while the retry thread reads
     * it; only HistoryRequestTask replaces it.
     */
    public ChatHistory history;
    /**
     * Held by HistoryRequestTask.run so that two requests cannot interleave the join, the reset of
     * history and the start of a new retry thread.
     */
    private final Object requestLock = new Object();

    /**
     * Each of the two handled actions starts a HistoryRequestTask on its own thread, so the
     * receiver returns at once even though the task may block on a join; any other action is
     * ignored.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("SEND_IM_MAIN_HISTORY_REQUEST_ACTION".equals(action)) {
                String endTime = intent.getStringExtra("MAIN_HISTORY_END_TIME");
                // Main history is requested with the chat key "-1" and a null group id.
                new Thread(new HistoryRequestTask(endTime, "-1", null)).start();
                return;
            }
            if ("SEND_IM_USER_HISTORY_REQUEST_ACTION".equals(action)) {
                String endTime = intent.getStringExtra("USER_HISTORY_REQUEST_END_TIME");
                String number = intent.getStringExtra("KEY_NUMBER");
                String groupId = intent.getStringExtra("KEY_GROUP_ID");
                // A group id, when present, replaces the number as the chat key, so for a group
                // chat both key and groupId carry the same id.
                String key = number;
                if (groupId != null) {
                    key = groupId;
                }
                new Thread(new HistoryRequestTask(endTime, key, groupId)).start();
                return;
            }
        }
    };

    /**
     * Only the context is stored here; provider has to be assigned separately before the first
     * request.
     */
    public HistorySyncHandler(Context context) {
        this.context = context;
    }

    /**
     * Writes the opening packet of an exchange: a 4-byte header holding type 0x0060 and the total
     * length, then one field with tag 1 carrying the username. Every field in these packets is a
     * 2-byte big-endian tag, a 2-byte length and the raw bytes. A reply carrying tag 5 makes
     * handlePacket send buildMessagePacket next.
     */
    public final int buildAuthPacket(byte[] dataOut) {
        dataOut[0] = 0x00;
        dataOut[1] = 0x60; //(byte) 96;
        dataOut[4] = 0x00;
        dataOut[5] = 0x01; //(byte) 1;
        byte[] account_id = UserPrefs.getUsername().getBytes();
        dataOut[6] = 0x00;
        // Only the low byte of the length is written and the high byte is fixed at zero, so the
        // username must stay under 256 bytes; the same limit applies to every field built in this
        // class.
        dataOut[7] = (byte) account_id.length;
        int intLens = 8;
        for (int i = 0; i < account_id.length; ++i, ++intLens)
            dataOut[intLens] = account_id[i];
        // The total counts the header too. Example: a 5-byte username ends at 8 + 5 = 13, so bytes
        // 2 and 3 become 0x00 and 0x0D. handlePacket reads these same two bytes as the end of its
        // parse loop.
        dataOut[2] = (byte) (intLens >> 8 & 0xFF);
        dataOut[3] = (byte) (intLens & 0xFF);
        // The returned count is the number of bytes to send; callers wrap their 1000-byte buffer
        // in a DatagramPacket of exactly this length.
        return intLens;
    }

    /**
     * Builds the request of type 0x0062 that answers a nonce: username, nonce (tag 5), a hash over
     * nonce, username and password (tag 2), fromUser (tag 61), toUser (tag 67) and, when given, a
     * group id (tag 63). Both callers pass history.endTime as toUser and history.chatId as
     * fromUser, so tag 61 carries the chat key and tag 67 the end time.
     */
    public final int buildMessagePacket(byte[] dataOut, String nonce, String toUser, String fromUser, String groupId) {
        dataOut[0] = 0x00;
        dataOut[1] = 0x62; //(byte) 98;
        dataOut[4] = 0x00;
        dataOut[5] = 0x01; //(byte) 1;
        byte[] account_id = UserPrefs.getUsername().getBytes();
        dataOut[6] = 0x00;
        dataOut[7] = (byte) account_id.length;
        int intLenc = 8;
        for (int i = 0; i < account_id.length; ++i, ++intLenc)
            dataOut[intLenc] = account_id[i];
        // Header and username field are laid out as in buildAuthPacket; from here the write index
        // moves on field by field with no gaps.
        dataOut[intLenc++] = 0x00;
        dataOut[intLenc++] = 0x05;
        byte[] bytesNonce = nonce.getBytes();
        dataOut[intLenc++] = (byte) 0;
        dataOut[intLenc++] = (byte) bytesNonce.length;
        for (int j = 0; j < bytesNonce.length; ++j, ++intLenc)
            dataOut[intLenc] = bytesNonce[j];
        dataOut[intLenc++] = 0x00;
        dataOut[intLenc++] = 0x02; //(byte) 2;
        // The digest is computed again on every call from the nonce passed in plus the stored
        // username and password. ByteArrayCrypto.hash writes it into hashedPassword, whose bytes
        // become tag 2.
        ByteArray hashedPassword = new ByteArray(100);
        ByteArray b = new ByteArray(100);
        ByteArray withNonce = b.append(nonce);
        ByteArray withUsername = withNonce.append(UserPrefs.getUsername());
        withUsername.append(UserPrefs.getPassword());
        ByteArrayCrypto.hash(hashedPassword, b);
        byte[] hashBytes = hashedPassword.getBytes();
        dataOut[intLenc++] = (byte) 0;
        dataOut[intLenc++] = (byte) hashBytes.length;
        for (int j = 0; j < hashBytes.length; ++j, ++intLenc)
            dataOut[intLenc] = hashBytes[j];
        dataOut[intLenc++] = 0x00;
        dataOut[intLenc++] = 0x3D;
        byte[] byteStrRemoteUsername = fromUser.getBytes();
        dataOut[intLenc++] = (byte) 0;
        dataOut[intLenc++] = (byte) byteStrRemoteUsername.length;
        for (int j = 0; j < byteStrRemoteUsername.length; ++j, ++intLenc)
            dataOut[intLenc] = byteStrRemoteUsername[j];
        dataOut[intLenc++] = 0x00;
        dataOut[intLenc++] = 0x43; //(byte) 67;
        byte[] byteStringRemoteNumber = toUser.getBytes();
        dataOut[intLenc++] = (byte) 0;
        dataOut[intLenc++] = (byte) byteStringRemoteNumber.length;
        for (int j = 0; j < byteStringRemoteNumber.length; ++j, ++intLenc)
            dataOut[intLenc] = byteStringRemoteNumber[j];
        // The group field is optional: a null or empty group id leaves it out, and the packet then
        // ends after tag 67.
        if (groupId != null && groupId.length() > 0) {
            dataOut[intLenc++] = (byte) 0;
            dataOut[intLenc++] = (byte) 63;
            byte[] groupIDByteString = groupId.getBytes();
            dataOut[intLenc++] = (byte) 0;
            dataOut[intLenc++] = (byte) groupIDByteString.length;
            for (int i = 0; i < groupIDByteString.length; ++i, ++intLenc)
                dataOut[intLenc] = groupIDByteString[i];
        }
        // The length is patched in last because only now is the end known; all values together
        // must keep the packet inside the caller's 1000-byte buffer.
        dataOut[2] = (byte) (intLenc >> 8 & 0xFF);
        dataOut[3] = (byte) (intLenc & 0xFF);
        return intLenc;
    }

    /**
     * Requests one missing history packet by number. It shares type 0x0060 with buildAuthPacket,
     * but after the username it adds nonce, hash, a fixed "-1" in tag 61, toUser in tag 67 and the
     * packet number in tag 33. sendMissingIMPacket passes history.endTime as toUser and the
     * 1-based packet number as messageIndex.
     */
    public final int buildHistoryRequestPacket(byte[] dataOut, String nonce, String toUser, String messageIndex) {
        dataOut[0] = 0x00;
        dataOut[1] = 0x60;//(byte) 96;
        dataOut[4] = 0x00;
        dataOut[5] = 0x01;//(byte) 1;
        byte[] account_id = UserPrefs.getUsername().getBytes();
        dataOut[6] = 0x00;
        dataOut[7] = (byte) account_id.length;
        int intLenc = 8;
        for (int i = 0; i < account_id.length; ++i, ++intLenc)
            dataOut[intLenc] = account_id[i];
        dataOut[intLenc++] = 0x00;
        dataOut[intLenc++] = 0x05;
        byte[] bytesNonce = nonce.getBytes();
        dataOut[intLenc++] = (byte) 0;
        dataOut[intLenc++] = (byte) bytesNonce.length;
        for (int j = 0; j < bytesNonce.length; ++j, ++intLenc)
            dataOut[intLenc] = bytesNonce[j];
        dataOut[intLenc++] = 0x00;
        dataOut[intLenc++] = 0x02; // (byte) 2;
        ByteArray hashedPassword = new ByteArray(100);
        ByteArray b = new ByteArray(100);
        ByteArray withNonce = b.append(nonce);
        ByteArray withUsername = withNonce.append(UserPrefs.getUsername());
        withUsername.append(UserPrefs.getPassword());
        ByteArrayCrypto.hash(hashedPassword, b);
        byte[] hashBytes = hashedPassword.getBytes();
        dataOut[intLenc++] = (byte) 0;
        dataOut[intLenc++] = (byte) hashBytes.length;
        for (int j = 0; j < hashBytes.length; ++j, ++intLenc)
            dataOut[intLenc] = hashBytes[j];
        dataOut[intLenc++] = (byte) 0;
        dataOut[intLenc++] = (byte) 61;
        byte[] byteStrRemoteUsername = "-1".getBytes();
        dataOut[intLenc++] = (byte) 0;
        dataOut[intLenc++] = (byte) byteStrRemoteUsername.length;
        for (int j = 0; j < byteStrRemoteUsername.length; ++j, ++intLenc)
            dataOut[intLenc] = byteStrRemoteUsername[j];
        dataOut[intLenc++] = 0x00;
        dataOut[intLenc++] = (byte) 67;
        byte[] byteStringRemoteNumber = toUser.getBytes();
        dataOut[intLenc++] = (byte) 0;
        dataOut[intLenc++] = (byte) byteStringRemoteNumber.length;
        for (int j = 0; j < byteStringRemoteNumber.length; ++j, ++intLenc)
            dataOut[intLenc] = byteStringRemoteNumber[j];
        // Tag 33 carries the packet number as decimal text. Example: packet 4 becomes the bytes 00
        // 21 00 01 followed by the single character '4'.
        dataOut[intLenc++] = 0x00;
        dataOut[intLenc++] = 33; // (byte) 0x21;
        byte[] indexBytes = messageIndex.getBytes();
        dataOut[intLenc++] = (byte) 0;
        dataOut[intLenc++] = (byte) indexBytes.length;
        for (int j = 0; j < indexBytes.length; ++j, ++intLenc)
            dataOut[intLenc] = indexBytes[j];
        dataOut[2] = (byte) (intLenc >> 8 & 0xFF);
        dataOut[3] = (byte) (intLenc & 0xFF);
        return intLenc;
    }

    /**
     * Parses one received datagram into history. A packet is either a nonce reply, answered at
     * once with buildMessagePacket, or a data packet whose fields may hold several messages plus
     * the packet count and this packet's sequence number. Fields accumulate in locals until all
     * seven required ones are set; then a HistoryMessage is filed and the locals are cleared for
     * the next message in the same packet.
     */
    public final void handlePacket(byte[] dataIn) {
        // The loop bound is the total length from header bytes 2 and 3, not dataIn.length, so
        // trailing bytes of a larger receive buffer are ignored. Example: bytes 0x01 0x2C give
        // 300.
        int len = (dataIn[2] & 0xFF) << 8 | (dataIn[3] & 0xFF);
        // Parsing starts right after the type and length, and the type bytes are not checked here.
        int offset = 4;
        int status = -1;
        String remoteNumber = null, remoteUsername = null, message = null, callerId = null, timestamp = null, groupId = null, nonce = null;
        String messagePartString = null, messagePartTotalString = null, futureTimeStamp = null;
        int packet_index = -1, editCountInt = -1;

        while (offset < len) {
            // Reads the 2-byte tag into offset_b and the 2-byte length into offset_c, leaving
            // offset at the first value byte. Example: bytes 00 40 00 05 give tag 64, message
            // text, with a 5-byte value.
            int intWrite = offset + 1;
            int offset_a = (dataIn[offset] & 0xFF) << 8;
            offset = intWrite + 1;
            int offset_b = offset_a | dataIn[intWrite] & 0xFF;
            intWrite = offset + 1;
            offset_a = (dataIn[offset] & 0xFF) << 8;
            offset = intWrite + 1;
            int offset_c = offset_a | dataIn[intWrite] & 0xFF;
            // Every branch requires a positive length; a known tag with length 0 falls through to
            // the final else and is skipped without consuming any value bytes.
            if (offset_b == 5 && offset_c > 0) {
                ByteArray value = new ByteArray(dataIn, offset, offset_c);
                offset += offset_c;
                Timber.v(new StringBuilder("PASSWORD_NONCE: ").append(value.toString()).toString());
                nonce = value.toString();
                // Storing the nonce in history tells the retry thread that auth got an answer, so
                // it switches from resending auth to resending the message request.
                history.nonce = nonce;
            } else {
                if (offset_b == 61 /*0x3D*/ && offset_c > 0) { // int 61
                    ByteArray value = new ByteArray(dataIn, offset, offset_c);
                    offset += offset_c;
                    remoteUsername = value.toString();
                    Timber.v(LogFormatter.format("FROM_USER: ", remoteUsername));
                } else {
                    if (offset_b == 62 && offset_c > 0) {
                        ByteArray value = new ByteArray(dataIn, offset, offset_c);
                        offset += offset_c;
                        remoteNumber = value.toString();
                        Timber.v(LogFormatter.format("TO_USER: ", remoteNumber));
                    } else {
                        if (offset_b == 64 && offset_c > 0) { // int 64
                            ByteArray value = new ByteArray(dataIn, offset, offset_c);
                            offset += offset_c;
                            message = value.toString();
                            Timber.v(LogFormatter.format("MESSAGE: ", message));
                        } else {
                            if (offset_b == 65 && offset_c > 0) { // int 65
                                ByteArray value = new ByteArray(dataIn, offset, offset_c);
                                offset += offset_c;
                                callerId = value.toString();
                                Timber.v(LogFormatter.format("CALL_ID: ", callerId));
                            } else {
                                if (offset_b == 66 && offset_c > 0) { // int 66
                                    ByteArray value = new ByteArray(dataIn, offset, offset_c);
                                    offset += offset_c;
                                    timestamp = value.toString();
                                    Timber.v(LogFormatter.format("TIME_STAMP: ", timestamp));
                                } else {
                                    // Tags 3, 69, 71, 23 and 24 hold a 2-byte big-endian number;
                                    // these branches advance offset by exactly 2 whatever offset_c
                                    // declares.
                                    if (offset_b == 3 && offset_c > 0) { // int 3
                                        intWrite = offset + 1;
                                        offset_a = (dataIn[offset] & 0xFF) << 8;
                                        offset = intWrite + 1;
                                        status = offset_a | dataIn[intWrite] & 0xFF;
                                        Timber.v("STATUS: " + status);
                                    } else if (offset_b == 63 && offset_c > 0) {
                                        ByteArray value = new ByteArray(dataIn, offset, offset_c);
                                        offset += offset_c;
                                        groupId = value.toString();
                                        Timber.v(LogFormatter.format("GROUP_ID: ", groupId));
                                    } else {
                                        if (offset_b == 68 && offset_c > 0) {
                                            ByteArray value = new ByteArray(dataIn, offset, offset_c);
                                            offset += offset_c;
                                            // The value has the form part/total. Example: "2/3"
                                            // gives part "2" and total "3". A value without "/"
                                            // throws ArrayIndexOutOfBoundsException from the
                                            // second split.
                                            messagePartString = value.toString().split("/")[0];
                                            messagePartTotalString = value.toString().split("/")[1];
                                            Timber.v(LogFormatter.format("MULTI_PART: ", messagePartString));
                                        } else {
                                            if (offset_b == 69 && offset_c > 0) {
                                                intWrite = offset + 1;
                                                offset_a = (dataIn[offset] & 0xFF) << 8;
                                                offset = intWrite + 1;
                                                editCountInt = offset_a | dataIn[intWrite] & 0xFF;
                                                Timber.v("EDIT_COUNT: " + editCountInt);
                                            } else if (offset_b == 70 && offset_c > 0) {
                                                ByteArray value = new ByteArray(dataIn, offset, offset_c);
                                                offset += offset_c;
                                                futureTimeStamp = value.toString();
                                                Timber.v(LogFormatter.format("FUTURE_TIME_STAMP: ", futureTimeStamp));
                                            } else {
                                                // Tag 71's number is only logged; nothing in history
                                                // depends on it.
                                                if (offset_b == 71 && offset_c > 0) {
                                                    intWrite = offset + 1;
                                                    offset_a = (dataIn[offset] & 0xFF) << 8;
                                                    offset = intWrite + 1;
                                                    offset_a |= dataIn[intWrite] & 0xFF;
                                                    Timber.v("TOTAL_PACKET_COUNT: " + offset_a);
                                                } else {
                                                    if (offset_b == 23 && offset_c > 0) {
                                                        intWrite = offset + 1;
                                                        offset_a = (dataIn[offset] & 0xFF) << 8;
                                                        offset = intWrite + 1;
                                                        int totalPackets = offset_a | dataIn[intWrite] & 0xFF;
                                                        // The flag array is sized by the first packet
                                                        // carrying tag 23 in this request; counts arriving
                                                        // later are logged but do not resize it.
                                                        if (history.receivedPackets == null) {
                                                            history.receivedPackets = new boolean[totalPackets];
                                                            history.totalPackets = totalPackets;
                                                        }
                                                        Timber.v("TOTAL_PACKET_COUNT: " + totalPackets);
                                                    } else {
                                                        if (offset_b == 24 && offset_c > 0) {
                                                            intWrite = offset + 1;
                                                            offset_a = (dataIn[offset] & 0xFF) << 8;
                                                            offset = intWrite + 1;
                                                            packet_index = offset_a | dataIn[intWrite] & 0xFF;
                                                            Timber.v("CURRENT_PACKET_SEQ: " + packet_index);
                                                        } else {
                                                            // Unknown tags are skipped by their declared length,
                                                            // so fields this code does not read do not break
                                                            // parsing of the rest.
                                                            offset += offset_c;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // A message is complete only once sender, receiver, text, timestamp, status, group id
            // and call id are all set. Part number, edit count and scheduled time are optional and
            // attach to whichever message completes next.
            if (remoteUsername != null && remoteNumber != null && message != null && timestamp != null && status != -1 && groupId != null && callerId != null) {
                ChatHistory.HistoryMessage element = history.new HistoryMessage();
                element.fromUser = remoteUsername;
                element.toUser = remoteNumber;
                element.text = message;
                element.timestamp = Long.parseLong(timestamp);
                element.status = status;
                element.groupId = groupId;
                element.callId = callerId;
                if (messagePartTotalString != null)
                    Integer.parseInt(messagePartTotalString);
                if (messagePartString != null)
                    element.partNumber = Integer.parseInt(messagePartString);
                if (editCountInt != -1)
                    element.editCount = editCountInt;
                if (futureTimeStamp != null)
                    element.futureTimestamp = Long.parseLong(futureTimeStamp);
                // parts of one message share sender, receiver and timestamp
                String messageKey = element.fromUser + element.toUser + element.timestamp;
                // Messages are deduplicated by call id. A call id already seen, for example from a
                // packet received twice, is dropped and the first copy kept.
                if (!history.messagesByCallId.containsKey(element.callId)) {
                    history.messagesByCallId.put(element.callId, element);
                    if (!history.messageGroups.containsKey(messageKey)) {
                        history.messageGroups.put(messageKey, new ArrayList<>());
                    }
                    history.messageGroups.get(messageKey).add(element);
                    // Sorting after each insert keeps every group in messageComparator order,
                    // which the save phase relies on when it appends parts onto element 0.
                    Collections.sort(history.messageGroups.get(messageKey), history.messageComparator);
                }
                // Clearing the required fields lets the next run of fields in the same packet form
                // a new message.
                remoteUsername = remoteNumber = message = timestamp = groupId = callerId = futureTimeStamp = messagePartString = null;
                status = -1;
                editCountInt = -1;
            }
        }

        // A nonce means this was the auth reply, so the message request goes out immediately from
        // this thread. The retry thread resends it later only while no packet count has arrived.
        if (nonce != null) {
            byte[] authPacket = new byte[1000];
            int packetSize = buildMessagePacket(authPacket, nonce, history.endTime, history.chatId, history.groupId);
            DatagramPacket packet = new DatagramPacket(authPacket, packetSize);
            packet.setSocketAddress(provider.serverAddress);
            provider.sendPacket(packet);
        } else {
            // Sequence numbers are 1-based. Example: packet_index 3 marks receivedPackets[2]. A
            // packet without tag 24 leaves the index at -1, and then, as when the count is still
            // unknown, nothing is marked.
            boolean[] receivedPackets = history.receivedPackets;
            int k = packet_index - 1;
            if (receivedPackets != null && k >= 0 && k < receivedPackets.length && !receivedPackets[k])
                receivedPackets[k] = true;
            // The interrupt wakes the retry thread from its sleep, so it re-checks the flags right
            // after each data packet instead of waiting out three seconds.
            thread.interrupt();
        }
    }

    /**
     * Maps a file name from a message to a File in the received directory. It returns null when
     * the canonical path falls outside that directory, such as for "../x", or when
     * canonicalisation throws; callers then treat the message as plain text.
     */
    private static File resolveTransferFile(String fileName) {
        try {
            File file = new File(FileTransferTask.getReceivedDirectory(), fileName);
            String base = new File(FileTransferTask.getReceivedDirectory(), "").getCanonicalPath();
            // The trailing separator keeps a sibling directory whose name merely starts with the
            // same text, such as "received2" next to "received", from passing the prefix test.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (file.getCanonicalPath().startsWith(prefix))
                return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends one request for a missing packet. Exceptions are logged and swallowed, so the retry
     * loop goes on to the next number. Only the nonce, toUser and index reach
     * buildHistoryRequestPacket.
     */
    public final void sendMissingIMPacket(String nonce, String toUser, String callerId, String groupId, String messsageIndex) {//sendMissingIMMainHistoryPacketRequest
        try {
            byte[] authPacket = new byte[1000];
            int packetSize = buildHistoryRequestPacket(authPacket, nonce, toUser, messsageIndex);
            DatagramPacket packet = new DatagramPacket(authPacket, packetSize);
            packet.setSocketAddress(provider.serverAddress);
            provider.sendPacket(packet);
            Timber.v("sendMissingIMMainHistoryPacketRequest: " + toUser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a fresh history request; it runs on its own thread because it may block while joining
     * the previous retry thread.
     */
    public final class HistoryRequestTask implements Runnable {
        public String endTime;
        public String key;
        public String groupId;

        public HistoryRequestTask(String endTime, String key, String groupId) {
            this.endTime = endTime;
            this.key = key;
            this.groupId = groupId;
        }

        /**
         * Order matters. The previous retry thread must finish, including its save phase, before
         * history is replaced, because handlePacket also uses the shared field. The auth packet
         * then goes out before the new retry thread starts, and that thread begins with a
         * three-second sleep.
         */
        public final void run() {
            synchronized (requestLock) {
                try {
                    if (thread != null)
                        thread.join();
                    // A new ChatHistory drops the previous request's nonce, packet flags and
                    // messages.
                    history = new ChatHistory();
                    history.endTime = endTime;
                    history.chatId = key;
                    history.groupId = groupId;
                    byte[] auth_buffer = new byte[1000];
                    int len = buildAuthPacket(auth_buffer);
                    DatagramPacket auth_packet = new DatagramPacket(auth_buffer, len);
                    auth_packet.setSocketAddress(provider.serverAddress);
                    provider.sendPacket(auth_packet);
                    // The retry task keeps this ChatHistory, so its resends and save phase work on
                    // the request it was started for.
                    retryTask = new HistoryRetryTask(history);
                    thread = new Thread(retryTask);
                    thread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drives one request to completion and then saves its result. Each round sleeps three seconds
     * and resends whatever history still lacks: auth when no nonce has come, the message request
     * when no packet count has come, or each unmarked packet by number. It stops after five
     * counted rounds or once nothing is missing, then writes the messages gathered so far.
     */
    public final class HistoryRetryTask implements Runnable {
        public ChatHistory history;

        public HistoryRetryTask(ChatHistory handler) {
            this.history = handler;
        }

        /**
         * The outer loop always ends in the return after the save phase, so each task saves
         * exactly once.
         */
        public final void run() {
            // an exception counts against the same retry limit
            restart:
            while (true) {
                boolean retry = true;
                int retryCount = 0;
                // Five counted rounds at most. When no data packet interrupts the sleeps, a
                // request that never completes gives up after about fifteen seconds of waiting.
                while (retry && retryCount < 5) {
                    try {
                        Timber.v("1");
                        try {
                            // The sleep doubles as the wait for replies; an interrupt from
                            // handlePacket ends it early and is swallowed here.
                            Thread.sleep(3000L);
                        } catch (Exception ex) {
                        }
                        if (history.nonce != null) {
                            Timber.v("2");
                            // A nonce without a packet count means the message request or its
                            // reply went missing, so the request is sent again.
                            if (history.receivedPackets == null) {
                                retryCount++;

                                byte[] buffer = new byte[1000];
                                int len = buildMessagePacket(buffer, history.nonce, history.endTime, history.chatId, history.groupId);
                                DatagramPacket packet = new DatagramPacket(buffer, len);
                                packet.setSocketAddress(provider.serverAddress);
                                provider.sendPacket(packet);
                                continue;
                            }
                            ArrayList<Integer> missingPackets = new ArrayList<>();

                            // Collects the 1-based numbers of unmarked packets. Example:
                            // totalPackets 4 with flags {true, false, true, false} asks for
                            // packets 2 and 4.
                            for (int i = 0; i < history.totalPackets; i++) {
                                if (history.receivedPackets[i])
                                    continue;
                                missingPackets.add(i + 1);
                            }

                            if (missingPackets.size() > 0) {
                                Timber.v("3");
                                for (Integer index : missingPackets) {
                                    int i = index;
                                    long counter = System.currentTimeMillis();
                                    // Spins for about 20 ms between requests so the missing-packet
                                    // requests are spaced out rather than sent in one burst.
                                    while (System.currentTimeMillis() - counter <= 20L) {
                                    }
                                    //sendMissingIMMainHistoryPacketRequest
                                    sendMissingIMPacket(history.nonce, history.endTime, history.chatId, history.groupId, "" + i);
                                }
                                retryCount++;
                                continue;
                            }
                            Timber.v("6");
                        } else {
                            Timber.v("9");
                            retryCount++;

                            if (NetworkUtil.isNetworkAvailable(context)) {
                                Timber.v("10");
                                byte[] buffer = new byte[1000];
                                int len = buildAuthPacket(buffer);
                                DatagramPacket packet = new DatagramPacket(buffer, len);
                                packet.setSocketAddress(provider.serverAddress);
                                provider.sendPacket(packet);
                                continue;
                            }
                            // With no network the loop stops retrying and goes straight to saving
                            // whatever it has.
                            Timber.v("11");
                        }
                        // Reached when every packet is marked or there is no network; it ends the
                        // loop without using up the remaining rounds.
                        retry = false;
                    } catch (Exception e) {
                        Timber.v("12");
                        e.printStackTrace();
                        continue;
                    }
                }
                // The save phase runs on whatever history holds, so a partly received history is
                // still stored.
                Timber.v("13");
                ChatHistory history = this.history;
                Context ct = context;
                SIPProvider pr = provider;
                ArrayList<MessageEntry> individualList = new ArrayList<MessageEntry>();
                ArrayList<MessageEntry> groupList = new ArrayList<MessageEntry>();
                // Each entry is one logical message keyed by sender, receiver and timestamp, with
                // its parts in messageComparator order.
                for (Map.Entry entry : history.messageGroups.entrySet()) {
                    for (int n = 0; n < ((ArrayList) entry.getValue()).size(); n++) {
                        // Appends every later part's text onto the first part, so element 0 ends
                        // up with the whole text. Example: parts "Hel" and "lo" give "Hello". Only
                        // element 0 is used below.
                        if (n != 0) {
                            ((ChatHistory.HistoryMessage) ((ArrayList) entry.getValue()).get(0)).text =
                                    ((ChatHistory.HistoryMessage) ((ArrayList) entry.getValue()).get(0)).text +
                                        ((ChatHistory.HistoryMessage) ((ArrayList) entry.getValue()).get(n)).text;
                        }
                    }
                    // A group id of "-1" marks a one-to-one message; any other id goes to group
                    // storage.
                    if ((((ChatHistory.HistoryMessage) ((ArrayList) entry.getValue()).get(0)).groupId).equals("-1")) {
                        ChatHistory.HistoryMessage msgEnt = ((ChatHistory.HistoryMessage) ((ArrayList) entry.getValue()).get(0));
                        DialerService dialerService = pr.dialerService;
                        MessageEntry message = new MessageEntry();
                        message.content = msgEnt.text;
                        message.futureSendTime = msgEnt.futureTimestamp;
                        message.callerId = msgEnt.callId;
                        message.time = msgEnt.timestamp;
                        // The stored number is always the other party: the receiver when this
                        // account sent the message, the sender otherwise.
                        if (UserPrefs.getUsername().equals(msgEnt.fromUser)) {
                            message.number = msgEnt.toUser;
                            message.type = 0;//sent message
                        } else {
                            message.number = msgEnt.fromUser;
                            message.type = 1;//received message
                        }
                        message.status = 0;
                        // Server status codes map to local delivery codes: 0 to 100, 1 and 2 to
                        // 200, 3 to 404, 4 and 5 to 3210, 6 to 2. Any other status leaves
                        // deliveryStatus unset here.
                        switch (msgEnt.status) {
                            case 0:
                                message.deliveryStatus = 100;
                                break;
                            case 1:
                            case 2:
                                message.deliveryStatus = 200;
                                break;
                            case 3:
                                message.deliveryStatus = 404;
                                break;
                            case 4:
                            case 5:
                                message.deliveryStatus = 3210;
                                break;
                            case 6:
                                message.deliveryStatus = 2;
                                break;
                        }
                        message.editCount = msgEnt.editCount;
                        message.isGroup = false;
                        message.filePath = null;
                        message.groupId = null;
                        // A text of the form sendFILE:{{{...}}} is a file message. Its name must
                        // resolve inside the received directory; otherwise the row keeps no file
                        // path.
                        String individualFileName = null;
                        File individualFile = null;
                        if (msgEnt.text.startsWith("sendFILE:{{{") && msgEnt.text.endsWith("}}}")) {
                            individualFileName = FileMarkerParser.extractFileName(msgEnt.text);
                            individualFile = resolveTransferFile(individualFileName);
                        }
                        if (individualFile != null) {
                            String fileName = individualFileName;
                            File file = individualFile;
                            MessageDatabase messageDatabase = MessageDatabase.getInstance(ct);
                            // The row already stored under the same call id decides the outcome.
                            // If its status is 200, 3210 or 7347, its path and status are kept, so
                            // a transfer under way or waiting for the user is not started again.
                            MessageEntry mesSaved = messageDatabase.getMessageByCallerId(message.callerId);
                            // a row that waits for the user's tap (7347) is kept as it is
                            boolean uploadDownlodActive = mesSaved != null && (mesSaved.deliveryStatus == 200 || mesSaved.deliveryStatus == 3210 || mesSaved.deliveryStatus == 7347);
                            // A file that is not downloaded automatically is stored with status
                            // 7347 and its intended path, and nothing is downloaded now.
                            if (!uploadDownlodActive && !SIPProvider.downloadsByItself(fileName)) {
                                message.filePath = file.getAbsolutePath();
                                message.deliveryStatus = 7347;
                            } else if (!uploadDownlodActive) {
                                FileTransferTask fileTransferTask = new FileTransferTask(ct);
                                boolean isIndividual = TextUtils.isEmpty(message.groupId);
                                fileTransferTask.startFileDownload(FileTransferTask.uploadDownloadUrl, UserPrefs.getUsername(),
                                        UserPrefs.getPassword(), fileName, file, message.callerId, !isIndividual, dialerService, dialerService);
                                message.filePath = file.getAbsolutePath();
                                message.deliveryStatus = 2;
                            } else {
                                Timber.i("SavedMessage: %s", mesSaved.toString());
                                message.filePath = mesSaved.filePath;
                                message.deliveryStatus = mesSaved.deliveryStatus;
                            }
                        }
                        // Rows are only collected here; all database writes happen after the loop.
                        individualList.add(message);
                    } else {
                        MessageEntry message = null;
                        ChatHistory.HistoryMessage msgEnt = ((ChatHistory.HistoryMessage) ((ArrayList) entry.getValue()).get(0));
                        DialerService dialerService = pr.dialerService;
                        // An unknown group first gets a row with empty fields, and its details are
                        // requested through the provider before its messages are saved.
                        if (msgEnt.groupId.length() != 0 && !MessageDatabase.getInstance(ct).groupExists(msgEnt.groupId)) {
                            MessageDatabase.getInstance(ct).createGroup(msgEnt.groupId, "", "", "", 0, "", 1);
                            pr.requestGroupInfo(msgEnt.groupId);
                        }
                        message = new MessageEntry();
                        message.content = msgEnt.text;
                        message.futureSendTime = msgEnt.futureTimestamp;
                        message.callerId = msgEnt.callId;
                        message.time = msgEnt.timestamp;
                        // In group rows number is always the sender, unlike the individual branch,
                        // which stores the other party.
                        message.number = msgEnt.fromUser;
                        if (UserPrefs.getUsername().equals(msgEnt.fromUser)) {
                            message.type = 0;//sent message
                        } else {
                            message.type = 1;//received message
                        }
                        message.status = 0;
                        // Same mapping as the individual branch for statuses 0 to 5.
                        switch (msgEnt.status) {
                            case 0:
                                message.deliveryStatus = 100;
                                break;
                            case 1:
                            case 2:
                                message.deliveryStatus = 200;
                                break;
                            case 3:
                                message.deliveryStatus = 404;
                                break;
                            case 4:
                            case 5:
                                message.deliveryStatus = 3210;
                                break;
                        }
                        message.editCount = msgEnt.editCount;
                        message.isGroup = true;
                        message.filePath = null;
                        message.groupId = msgEnt.groupId;
                        String groupFileName = null;
                        File groupFile = null;
                        if (msgEnt.text.startsWith("sendFILE:{{{") && msgEnt.text.endsWith("}}}")) {
                            groupFileName = FileMarkerParser.extractFileName(msgEnt.text);
                            groupFile = resolveTransferFile(groupFileName);
                        }
                        if (groupFile != null) {
                            String fileName = groupFileName;
                            File file = groupFile;
                            MessageDatabase messageDatabase = MessageDatabase.getInstance(ct);
                            MessageEntry mesSaved = messageDatabase.getMessageByCallerId(message.callerId);
                            // a row that waits for the user's tap (7347) is kept as it is
                            boolean uploadDownlodActive = mesSaved != null && (mesSaved.deliveryStatus == 200 || mesSaved.deliveryStatus == 3210 || mesSaved.deliveryStatus == 7347);
                            if (!uploadDownlodActive && !SIPProvider.downloadsByItself(fileName)) {
                                message.filePath = file.getAbsolutePath();
                                message.deliveryStatus = 7347;
                            } else if (!uploadDownlodActive) {
                                FileTransferTask fileTransferTask = new FileTransferTask(ct);
                                // Here groupId holds the message's group id, so the group flag
                                // passed to startFileDownload is true.
                                boolean isIndividual = TextUtils.isEmpty(message.groupId);
                                fileTransferTask.startFileDownload(FileTransferTask.uploadDownloadUrl, UserPrefs.getUsername(),
                                        UserPrefs.getPassword(), fileName, file, message.callerId, !isIndividual, dialerService, dialerService);
                                message.filePath = file.getAbsolutePath();
                                message.deliveryStatus = 2;
                            } else {
                                Timber.i("SavedMessage: %s", mesSaved.toString());
                                message.filePath = mesSaved.filePath;
                                message.deliveryStatus = mesSaved.deliveryStatus;
                            }
                        }
                        groupList.add(message);
                    }
                }

                // Individual rows are written one by one; a row that throws is logged and the
                // remaining rows are still written.
                MessageDatabase messageDatabase = MessageDatabase.getInstance(ct);
                Objects.requireNonNull(messageDatabase);
                for (MessageEntry messageEntry : individualList) {
                    Timber.v(new StringBuilder("createMessageLog").append(messageEntry.content).append("  ").append(messageEntry.editCount).toString());
                    // Rows with edit count -1, and rows older than the time chatClearedTime
                    // returns for the number, are skipped, so a history fetch does not bring back
                    // messages from before a chat was cleared.
                    if (messageEntry.editCount != -1 && messageEntry.time >= ChatNumberLookups.chatClearedTime(messageEntry.number)) {
                        try {
                            MimeType mimeType = MimeTypeResolver.getMimeType(messageEntry.content);
                            ContentValues cv = new ContentValues();
                            cv.put("number", messageEntry.number);
                            cv.put("date", messageEntry.time);
                            cv.put("notification", messageEntry.status);
                            cv.put("messagecontent", messageEntry.content);
                            cv.put("messagetype", messageEntry.type);
                            cv.put("callerid", messageEntry.callerId);
                            cv.put("deliverystatus", messageEntry.deliveryStatus);
                            cv.put("received", messageEntry.time);
                            cv.put("editcount", messageEntry.editCount);
                            cv.put("mime_type", mimeType.toString());

                            // Only file messages carry a path; an empty one leaves the filepath
                            // column out of the row.
                            if (!TextUtils.isEmpty(messageEntry.filePath))
                                cv.put("filepath", messageEntry.filePath);

                            // Logs the row id that replace returns. Change notifications fire
                            // after every individual row, so observers update while the list is
                            // still being written.
                            Timber.d("" + messageDatabase.writeDb.replace("messages", null, cv));
                            messageDatabase.appContext.getContentResolver().notifyChange(MessageDatabase.messageUri, null);
                            messageDatabase.appContext.getContentResolver().notifyChange(MessageDatabase.subscriberUri, null);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // These notifications fire even when no individual row was written.
                messageDatabase.appContext.getContentResolver().notifyChange(MessageDatabase.messageUri, null);
                messageDatabase.appContext.getContentResolver().notifyChange(MessageDatabase.subscriberUri, null);
                MessageDatabase groupMessageDb = MessageDatabase.getInstance(ct);
                Objects.requireNonNull(groupMessageDb);
                for (MessageEntry message : groupList) {
                    // Group rows are filtered the same way, but the cleared time is looked up by
                    // group id.
                    if (message.editCount != -1 && message.time >= ChatNumberLookups.chatClearedTime(message.groupId)) {
                        try {
                            MimeType mimeType = MimeTypeResolver.getMimeType(message.content);
                            ContentValues cv = new ContentValues();
                            cv.put("number", message.number);
                            cv.put("date", message.time);
                            cv.put("notification", message.status);
                            cv.put("messagecontent", message.content);
                            cv.put("messagetype", message.type);
                            cv.put("groupid", message.groupId);
                            cv.put("callerid", message.callerId);
                            cv.put("mime_type", mimeType.toString());
                            cv.put("editcount", message.editCount);

                            if (!TextUtils.isEmpty(message.filePath))
                                cv.put("filepath", message.filePath);

                            cv.put("deliverystatus", message.deliveryStatus);
                            cv.put("received", message.time);
                            // Group rows send no notification per row; the two notifications after
                            // the loop cover all of them.
                            Timber.d("" + groupMessageDb.writeDb.replace("group_messages", null, cv));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                groupMessageDb.appContext.getContentResolver().notifyChange(MessageDatabase.messageUri, null);
                groupMessageDb.appContext.getContentResolver().notifyChange(MessageDatabase.subscriberUri, null);
                // The local broadcast tells listeners in the app that this request has finished,
                // whether or not any row was written.
                Intent broadcastIntent = new Intent("GENERIC_HISTORY_RECEIVED_ACTION");
                LocalBroadcaster.getInstance(context.getApplicationContext()).sendBroadcast(broadcastIntent);
                return;
            }
        }
    }

}
