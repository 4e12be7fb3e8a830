/*
 * Runs the client side of SIP over one UDP socket to the switch. start() finds the local address
 * and opens the socket, and a receive thread sorts each datagram into SIP text or binary TLV. SIP
 * answers and requests then pass in turn through the registration, presence, chat, file-transfer
 * and call handlers. Every outgoing packet is built in a ByteArray and sent through sendPacket
 * onto a single worker, so packets leave in the order they were queued. Much of the state is
 * static (registration flags, config, call and media fields) and is shared with the service and
 * the media code. Call requests built by dialogRequest depend on startCall or an incoming INVITE
 * having set the dialog fields first.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.newMessaging.MessageManager;
import com.elvalio.itelmobiledialer.profile.FileTransferTask;
import com.elvalio.itelmobiledialer.service.ConnectionService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.FileMarkerParser;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ChatLogManager;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.DefaultRingtone;
import com.elvalio.itelmobiledialer.util.MimeTypeResolver;
import com.elvalio.itelmobiledialer.xdatabase.MessageStatusDao;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.e2e.ResponseParser;
import broadcast.LocalBroadcaster;
import messaging.MessageDatabase;
import messaging.MessageEntry;
import timber.log.Timber;

/**
 * The SIP user agent: one UDP socket to the switch for SIP and for the binary TLV packets.
 */
public final class SIPProvider {

    /** The settings of the signalling and the media; the switch address comes from a setting. */
    public static final class Config {
        /**
         * Only SIWTCH-independent defaults live here: loadSettings overwrites SWITCH_IP and
         * SWITCH_PORT, takeSwitchSettings sets the update and e2e fields, and IM decides whether
         * imRegistered follows registered.
         */
        public String SWITCH_IP = "127.0.0.1";
        public int SWITCH_PORT = 5060;
        public boolean IM = true;
        public int enableSocialBypass;
        public int byteSaver;
        public boolean allowIMEISend;
        public boolean useTCPforRTP;
        public boolean randomOutgoingPacket;
        public int duplicateOutgoingPacket;
        public int useXorRTP;
        public int useOneByteSequence;
        public int sendDummyBigFrame;
        public int rtpHeaderLength;
        public int jitterBufferLength = 4;
        public int OUTGOING_FRAME_PER_PACKET = 2;
        public double orgVoiceGain = 1;
        public double terVoiceGain = 1;
        public int socialMediaSocketCount = 2;
        public int socialPacketSendingLimit = 1;
        public int e2eSupport;
        public ByteArray dialerVersion = new ByteArray(0);
        public ByteArray mandatoryUpdateReason = new ByteArray(0);
        public ByteArray autoUpdateUrl = new ByteArray(0);
        public boolean mandatoryAutoUpdate;

        public int getRtpHeaderLength() {
            return rtpHeaderLength;
        }
    }

    public enum BalanceSource {
        OTHERS
    }

    /**
     * A single static Config for every instance; its fields are changed in place, so every holder
     * of the reference sees new values.
     */
    public static Config config = new Config();

    public static Config getConfig() {
        return config;
    }

    /** The one registered state (REGISTER answered with 200 OK). */
    public static volatile boolean registered;
    /**
     * Set only together with registered, and only when config.IM is on.
     */
    public static volatile boolean imRegistered;
    public static volatile boolean registrationActive;
    public static volatile boolean keepRegistration;
    public static volatile boolean running;
    public static String accountId = "";
    public static String accountBalance = "";
    /**
     * Reset to INITIATING by onCallEnded; isCallActive reads it together with activeCall.
     */
    public static CallState callState = CallState.INITIATING;
    public static int sendMode;
    /** Presence of the contacts as the NOTIFYs bring it: number -> {status, note}. */
    public static final Map<String, String[]> presence = new ConcurrentHashMap<>();

    public DialerService dialerService;
    public DatagramSocket socket;
    /** Signalling goes out in order on this one worker: Android refuses network calls on the main thread. */
    public final ThreadPoolExecutor sender = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    public SocketAddress serverAddress;
    public String localIp = "127.0.0.1";
    public int localPort;
    public String username = "";
    public String displayName = "";
    public String userAgent = "iTelMobileDialer";
    public String imei = "";
    /**
     * Shared CSeq counter: request() takes one per request, and the call BYE and the file BYEs
     * take the next as well.
     */
    public int cseq = 1;
    public int infoCseq = 1;
    /**
     * Raised by each REGISTER and set back to 0 by any final answer to one.
     */
    public int pendingRegistrations;
    public ByteArray branch = new ByteArray(50);
    public boolean newBranch;
    /** INFO (call forwarding) and REFER (transfer) until the switch answers them. */
    public final InCallRetransmissionThread retransmissionThread = new InCallRetransmissionThread(this);
    public static final int callForwardingSetType = 0, callForwardingDisableType = 2;
    public int callForwardingRequestType;
    public String callForwardingCallId;
    /** Call-ID of a forwarding INFO -> the switch's answer code. */
    public Map<String, String> callForwardingResults = new HashMap<>();
    /** The tag of the other end of the call (the From tag of the INVITE that rang). */
    public static ByteArray toTag = new ByteArray(40);
    public Thread receiveThread;

    private final Random random = new Random();
    private final String registerCallId;
    public final String localTag;
    public final MessageManager messageManager = new MessageManager(this);
    /** The Call-IDs of chat MESSAGEs that the switch has not answered yet. */
    public static final java.util.Set<String> pendingMessages = ConcurrentHashMap.newKeySet();
    /** The parts of multipart messages that came so far, by sender and time. */
    private final Map<String, String[]> messageParts = new HashMap<>();
    /**
     * The digest challenge from the last 401/407; nonce stays null until the first challenge, so
     * the first REGISTER goes out without Authorization.
     */
    private String realm, nonce, opaque, qop;
    /**
     * The nonce that the last REGISTER answered; a new non-stale challenge while it is set is read
     * as a refused password.
     */
    private String authNonce;
    private int nonceCount;
    private String etag;
    /**
     * Kept so the REGISTER resent after a challenge carries the same expiry, which keeps an
     * unregister an unregister.
     */
    private int lastExpires = 60;
    /**
     * Created by the first PUBLISH and reused, so later publications and the removal share one
     * Call-ID.
     */
    private String publishCallId;

    public SIPProvider(DialerService service) {
        dialerService = service;
        loadSettings(service);
        username = service.getUsername();
        imei = service.getDeviceIdentifier();
        // The tag goes into the From or To of every request and answer this instance writes and
        // stays fixed for its lifetime.
        localTag = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        // Fixed per instance, so every REGISTER (refreshes, challenge retries, the unregister)
        // shares one Call-ID.
        registerCallId = System.currentTimeMillis() + username + random.nextInt(100000);
    }

    /** The switch address: "switch_ip"/"switch_port" in the MobileDialer preferences, else the resources. */
    public static void loadSettings(Context context) {
        // Both settings are stored as strings; a port that is not a number makes Integer.parseInt
        // throw here.
        SharedPreferences p = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        config.SWITCH_IP = p.getString("switch_ip", context.getString(R.string.switch_ip));
        config.SWITCH_PORT = Integer.parseInt(p.getString("switch_port", context.getString(R.string.switch_port)));
        // An empty map clears the update fields to empty arrays and the two flags to off, until a
        // REGISTER answer brings the switch's values.
        takeSwitchSettings(new HashMap<>());
    }

    /** The switch's settings for the dialer come with the balance in the answer to REGISTER; a new session has none yet. */
    private static void takeSwitchSettings(Map<String, String> h) {
        // Header names are lowercased by headers(), so these keys match; an absent header gives an
        // empty array, and the flags are on only for exactly "1".
        config.dialerVersion = new ByteArray(h.getOrDefault("dialer-version", ""));
        config.mandatoryUpdateReason = new ByteArray(h.getOrDefault("mandatory-update-reason", ""));
        config.autoUpdateUrl = new ByteArray(h.getOrDefault("auto-update-url", ""));
        config.mandatoryAutoUpdate = "1".equals(h.get("mandatory-auto-update"));
        config.e2eSupport = "1".equals(h.get("e2e-support")) ? 1 : 0;
    }

    /** Opens the socket and starts reading it. */
    public void start() throws Exception {
        // Both the probe and the socket are created after this, and every request and the
        // retransmissions go to this address.
        serverAddress = new InetSocketAddress(config.SWITCH_IP, config.SWITCH_PORT);
        // Connecting a UDP socket sends nothing but makes the system choose the route, which
        // reveals the local address used toward the switch; it runs on the sender thread and get()
        // waits for it, rethrowing any failure.
        localIp = sender.submit(() -> {
            try (DatagramSocket probe = new DatagramSocket()) {
                probe.connect(serverAddress);
                return probe.getLocalAddress().getHostAddress();
            }
        }).get();
        // An unbound socket gets a free local port, which goes into every Via and Contact.
        socket = new DatagramSocket();
        localPort = socket.getLocalPort();
        // running must be set before the thread starts, or receiveLoop would leave its loop at
        // once.
        running = true;
        receiveThread = new Thread(this::receiveLoop, "SIPReceive");
        receiveThread.start();
    }

    public void appendDomain(ByteArray b) {
        b.append(config.SWITCH_IP).append(':').append(config.SWITCH_PORT);
    }

    public void appendRandom(ByteArray b) {
        // The mask keeps the value non-negative; the result ends each new Via branch.
        b.append(Integer.toHexString(random.nextInt() & 0x7fffffff));
    }

    public void sendPacket(DatagramPacket packet) {
        // Failures are logged and the packet is dropped; nothing here retries, which is what
        // InCallRetransmissionThread is for.
        sender.execute(() -> {
            try {
                socket.send(packet);
            } catch (Exception e) {
                Timber.e(e, "sendPacket");
            }
        });
    }

    public void sendPacket(ByteArray data, SocketAddress address) {
        // Only the first data.length bytes of the backing array are sent, not the whole buffer.
        DatagramPacket packet = new DatagramPacket(data.arr, data.length);
        packet.setSocketAddress(address);
        sendPacket(packet);
    }

    /** Request line, Via, Max-Forwards, From, To, Call-ID and CSeq of a request to the switch. */
    private ByteArray request(String method, String uriUser, String toUser, String callId) {
        ByteArray b = new ByteArray(1500);
        b.append(method).append(" sip:");
        if (uriUser != null) b.append(uriUser).append('@');
        appendDomain(b);
        b.append(" SIP/2.0\r\nVia: SIP/2.0/UDP ").append(localIp).append(':').append(localPort)
                .append(";rport;branch=z9hG4bK");
        appendRandom(b);
        b.append("\r\nMax-Forwards: 70\r\nFrom: <sip:").append(username).append('@');
        appendDomain(b);
        b.append(">;tag=").append(localTag).append("\r\nTo: <sip:").append(toUser).append('@');
        appendDomain(b);
        b.append(">\r\nCall-ID: ").append(callId).append("\r\nCSeq: ").append(cseq++).append(' ').append(method)
                .append("\r\nUser-Agent: ").append(userAgent).append("\r\n");
        return b;
    }

    private void finish(ByteArray b, String contentType, String body) {
        // Content-Length counts UTF-8 bytes, not characters: a body "é" gives 2.
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        // A null type leaves out Content-Type, as REGISTER, SUBSCRIBE and the removing PUBLISH do.
        if (contentType != null) b.append("Content-Type: ").append(contentType).append("\r\n");
        b.append("Content-Length: ").append(content.length).append("\r\n\r\n").append(content);
        sendPacket(b, serverAddress);
    }

    /** REGISTER, with the digest answer once the switch has challenged; expires 0 unregisters. */
    public void sendRegister(int expires) {
        ByteArray b = request("REGISTER", null, username, registerCallId);
        b.append("Contact: <sip:").append(username).append('@').append(localIp).append(':').append(localPort)
                .append(">\r\nExpires: ").append(expires).append("\r\n");
        // nonce is set only once a 401/407 was read. HA1 = MD5(user:realm:password) and HA2 =
        // MD5("REGISTER:" + uri), where uri is sip:ip:port without a user part.
        if (nonce != null) {
            String uri = "sip:" + config.SWITCH_IP + ":" + config.SWITCH_PORT;
            String ha1 = md5(username + ":" + realm + ":" + dialerService.getPassword());
            String ha2 = md5("REGISTER:" + uri);
            b.append("Authorization: Digest username=\"").append(username).append("\", realm=\"").append(realm)
                    .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\", algorithm=MD5");
            if (qop != null) {
                // nc counts the REGISTERs sent under one nonce as 8 hex digits, the first being
                // 00000001; a new challenge sets the counter back to 0. The response then hashes
                // HA1:nonce:nc:cnonce:auth:HA2.
                String nc = String.format("%08x", ++nonceCount);
                String cnonce = Integer.toHexString(random.nextInt() & 0x7fffffff);
                b.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append("\", response=\"")
                        .append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
            } else {
                // Without qop the response is MD5(HA1:nonce:HA2).
                b.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
            }
            if (opaque != null) b.append(", opaque=\"").append(opaque).append('"');
            b.append("\r\n");
            // Marks that credentials went out for this nonce, which onResponse uses to tell a
            // refused password from a first challenge.
            authNonce = nonce;
        }
        pendingRegistrations++;
        lastExpires = expires;
        finish(b, null, "");
    }

    /** The next REGISTER (expires 0) ends the registration. */
    public void prepareUnregister() {
        // Only the flags are cleared; the REGISTER with expires 0 is the caller's next step, as in
        // shutdown.
        registered = false;
        imRegistered = false;
    }

    /** The CRLF keep-alive of RFC 5626 that keeps the binding open through NATs. */
    public void sendKeepAlive() {
        // A keep-alive of a double CRLF with no SIP message in it.
        sendPacket(new ByteArray("\r\n\r\n"), serverAddress);
    }

    /** PUBLISH of the own presence: status online/away/busy/offline and the note. */
    public void sendPublish(String status, String note) {
        // Any status other than "offline" publishes basic "open"; status and note go into the PIDF
        // body as given.
        boolean open = !"offline".equals(status);
        publish(3600, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:im=\"urn:ietf:params:xml:ns:pidf:im\" entity=\"sip:"
                + username + "@" + config.SWITCH_IP + ":" + config.SWITCH_PORT + "\">\r\n<tuple id=\"" + username
                + "\"><status><basic>" + (open ? "open" : "closed") + "</basic><im:im>" + status
                + "</im:im></status><note>" + note + "</note></tuple>\r\n</presence>\r\n");
    }

    /** Removes the own publication. */
    public void clearPresence() {
        // With no etag there is no publication known to the switch, so nothing is sent.
        if (etag != null) publish(0, "");
    }

    private void publish(int expires, String body) {
        if (publishCallId == null) publishCallId = System.currentTimeMillis() + username + "p";
        ByteArray b = request("PUBLISH", username, username, publishCallId);
        b.append("Event: presence\r\nExpires: ").append(expires).append("\r\n");
        // SIP-If-Match refreshes or replaces the existing publication; a 412 answer clears etag so
        // the next PUBLISH starts a new one.
        if (etag != null) b.append("SIP-If-Match: ").append(etag).append("\r\n");
        finish(b, body.isEmpty() ? null : "application/pidf+xml", body);
    }

    /** SUBSCRIBE to the presence of the numbers in body ("\"name\"<number>;..." or "*"); type 1 ends it. */
    public void sendSubscribe(String body, int type, int id, String subscriptionId) {
        // The entry is stored before the request is queued, so its answer always finds it;
        // subscriptionId is the Call-ID, and type 1 sends Expires 0, any other type 3600.
        pendingSubscribes.put(subscriptionId, id);
        ByteArray b = request("SUBSCRIBE", username, username, subscriptionId);
        b.append("Event: presence\r\nAccept: application/pidf+xml\r\nExpires: ").append(type == 1 ? 0 : 3600)
                .append("\r\nX-iTelSwitchPlusAdditionalToList: ").append(body).append("\r\n");
        finish(b, null, "");
    }

    /**
     * subscriptionId (the SUBSCRIBE's Call-ID) to id; a 200 with that Call-ID removes the entry
     * and tells the subscribe thread.
     */
    public final Map<String, Integer> pendingSubscribes = new ConcurrentHashMap<>();

    /** Every SUBSCRIBE was answered: the thread ends (a later one sends only the changes). */
    public void onAllSubscribed() {
        // Only the thread's running flag is changed; the thread itself decides when to stop.
        if (dialerService.subscribeThread != null) dialerService.subscribeThread.running = false;
    }

    private void receiveLoop() {
        // The buffer is reused for every datagram; 65535 bytes hold any UDP payload, and the copy
        // gives the handlers an array of exactly the received length.
        byte[] buffer = new byte[65535];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] data = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                // SIP text starts with a method name or "SIP/2.0", so a leading letter marks it;
                // anything else needs at least the 4-byte header. A bare "\r\n" (2 bytes) is
                // dropped, while "\r\n\r\n" reaches handleBinary as type 0x0D0A and matches no
                // branch.
                if (data.length > 0 && Character.isLetter(data[0])) {
                    handleSip(new String(data, StandardCharsets.UTF_8), packet.getSocketAddress());
                } else if (data.length >= 4) {
                    handleBinary(data);
                }
            } catch (Exception e) {
                // An exception while running is logged and the loop goes on; after shutdown the
                // closed socket makes receive throw, and the loop ends quietly.
                if (running) Timber.e(e, "receive");
            }
        }
    }

    /** The TLV packets on the signalling socket, by their 2-byte type. */
    private void handleBinary(byte[] data) {
        // Big-endian type from the first two bytes: bytes 0x01 0x01 give 0x0101 and go to
        // onSmsAnswer; other types are only logged.
        int type = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
        Timber.d("binary packet type %d", type);
        if (type == 0x60 || type == 0x62) {
            dialerService.historySyncHandler.handlePacket(data);
        } else if (type == 0x6E) {
            ResponseParser.handleResponse(data);
        } else if (type == 0x27) {
            dialerService.blockListManager.handleBlockListResponse(data);
        } else if (type == 0x25) {
            dialerService.blockListManager.handleBlockResponse(data);
        } else if (type == 0x2B) {
            dialerService.blockListManager.handleUnblockResponse(data);
        } else if (type == 0x0101) {
            onSmsAnswer(data);
        }
    }

    /** The switch's answer to an SMS: request id (tag 0x107), destination (0x102), status (0x109, 1 sent); a refused one can be resent. */
    private void onSmsAnswer(byte[] data) {
        // Fields start after the 4-byte header, each a 2-byte tag, a 2-byte length and the value;
        // status defaults to 1, so an answer without tag 0x109 counts as sent.
        String requestId = null, to = "";
        int status = 1;
        for (int i = 4; i + 4 <= data.length; ) {
            int tag = (data[i] & 0xFF) << 8 | (data[i + 1] & 0xFF), len = (data[i + 2] & 0xFF) << 8 | (data[i + 3] & 0xFF);
            // A field whose length runs past the packet ends the parsing, keeping what was read so
            // far.
            if (i + 4 + len > data.length) break;
            if (tag == 0x107) requestId = new String(data, i + 4, len, StandardCharsets.UTF_8);
            if (tag == 0x102) to = new String(data, i + 4, len, StandardCharsets.UTF_8);
            // Only a 2-byte status is read: bytes 01 09 00 02 00 03 give status 3, and with a
            // request id present the failure notification is shown.
            if (tag == 0x109 && len == 2) status = (data[i + 4] & 0xFF) << 8 | (data[i + 5] & 0xFF);
            i += 4 + len;
        }
        if (requestId != null && status != 1) ChatLogManager.getInstance(dialerService).showSmsFailedNotification(requestId, to);
    }

    /**
     * Lines without a name and a colon, such as the start line, do not match and are skipped.
     */
    private static final Pattern HEADER = Pattern.compile("^([A-Za-z0-9-]+)\\s*:\\s*(.*)$");

    private static Map<String, String> headers(String head) {
        Map<String, String> h = new HashMap<>();
        for (String line : head.split("\r\n")) {
            Matcher m = HEADER.matcher(line);
            // Names are lowercased, and putIfAbsent keeps the first of repeated headers, e.g. the
            // topmost Via.
            if (m.matches()) h.putIfAbsent(m.group(1).toLowerCase(), m.group(2).trim());
        }
        return h;
    }

    private static String param(String header, String name) {
        if (header == null) return null;
        // The value runs to the next quote or comma: in realm="sw", nonce="abc" the name nonce
        // gives abc. A missing header or parameter gives null.
        Matcher m = Pattern.compile(name + "=\"?([^\",]*)\"?").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static String between(String text, String open, String close) {
        // The close marker is looked for only after the open one, and either missing gives null:
        // between("sip:1001@host", "sip:", "@") is "1001". Callers append "\r\n" to bodies so the
        // last line has an end.
        int i = text.indexOf(open);
        int j = i < 0 ? -1 : text.indexOf(close, i + open.length());
        return j < 0 ? null : text.substring(i + open.length(), j);
    }

    private void handleSip(String text, SocketAddress from) {
        // The head ends at the first blank line; without one the whole text is the head and the
        // body is empty.
        int split = text.indexOf("\r\n\r\n");
        String head = split < 0 ? text : text.substring(0, split);
        String body = split < 0 ? "" : text.substring(split + 4);
        String first = head.substring(0, head.indexOf('\r') < 0 ? head.length() : head.indexOf('\r'));
        Map<String, String> h = headers(head);
        if (first.startsWith("SIP/2.0")) {
            // The code is the second token of the status line; one that is not a number throws,
            // and receiveLoop logs it.
            int code = Integer.parseInt(first.split(" ")[1]);
            String cseqHeader = h.get("cseq");
            // "CSeq: 12 INVITE" gives INVITE; a missing CSeq gives an empty method that no handler
            // matches.
            String method = cseqHeader == null ? "" : cseqHeader.substring(cseqHeader.indexOf(' ') + 1).trim();
            // Only final answers stop the resending; valueOf only ever sees INFO or REFER here.
            if (code >= 200 && (method.equals("INFO") || method.equals("REFER"))) {
                retransmissionThread.cancel(InCallRetransmissionThread.State.valueOf(method));
                if (method.equals("INFO")) {
                    callForwardingResults.put(h.get("call-id"), String.valueOf(code));
                    dialerService.broadcastValue("callforwarding", String.valueOf(code));
                }
            }
            // The order matters: file INVITEs are matched by Call-ID first, and onCallResponse
            // keeps every INVITE and BYE answer, so onResponse never sees those.
            if (onFileResponse(code, h, body)) return;
            if (onCallResponse(code, method, h, body)) return;
            onResponse(code, method, h);
        } else {
            onRequest(first.split(" ")[0], head, h, body, from);
        }
    }

    private void onResponse(int code, String method, Map<String, String> h) {
        // Provisional answers change no registration, presence, chat or subscription state.
        if (code < 200) return;
        switch (method) {
            case "REGISTER":
                pendingRegistrations = 0;
                if (code == 200) {
                    String balance = h.get("balance");
                    // An answer carrying Expires 0, as to sendRegister(0), leaves the client
                    // unregistered even with code 200.
                    boolean expired = h.containsKey("expires") && h.get("expires").equals("0");
                    registered = !expired;
                    imRegistered = registered && config.IM;
                    registrationActive = registered;
                    if (balance != null) {
                        accountBalance = balance;
                        dialerService.updateBalance(balance, BalanceSource.OTHERS);
                    }
                    takeSwitchSettings(h);
                    // The update check is broadcast only when the switch sent a non-empty
                    // dialer-version.
                    if (config.dialerVersion.length > 0) dialerService.broadcastDashboard("check_for_update", true);
                    dialerService.onRegistrationState(registered, false);
                } else if (code == 401 || code == 407) {
                    String challenge = h.get(code == 401 ? "www-authenticate" : "proxy-authenticate");
                    boolean stale = "true".equalsIgnoreCase(param(challenge, "stale"));
                    // stale=true means only the nonce expired, so the REGISTER is answered again
                    // with the new one; a non-stale challenge after credentials went out is a
                    // refusal.
                    if (authNonce != null && !stale) {
                        // the answer to this nonce's challenge was refused: the password is wrong
                        authNonce = null;
                        nonce = null;
                        registered = false;
                        imRegistered = false;
                        dialerService.onRegistrationState(false, true);
                        return;
                    }
                    realm = param(challenge, "realm");
                    nonce = param(challenge, "nonce");
                    opaque = param(challenge, "opaque");
                    qop = param(challenge, "qop");
                    // nc restarts for each new nonce, and the retry keeps the last expiry.
                    nonceCount = 0;
                    sendRegister(lastExpires);
                } else {
                    // Any other final code ends the registration with the same state call as a
                    // refused password.
                    registered = false;
                    imRegistered = false;
                    dialerService.onRegistrationState(false, true);
                }
                break;
            case "PUBLISH":
                // A 412 means the switch no longer knows the etag, so the next PUBLISH starts over
                // without SIP-If-Match.
                if (code == 200 && h.get("sip-etag") != null) etag = h.get("sip-etag");
                if (code == 412) etag = null;
                break;
            case "MESSAGE":
                // Marked on the main thread, after the command that sent the MESSAGE has stored its row.
                if (pendingMessages.remove(h.get("call-id"))) {
                    // A 200 sets status 100 and any other final code 404, and only rows still at
                    // 0; Call-IDs that were never pending, such as notices, change nothing.
                    dialerService.handler.post(() -> markOutgoing(h.get("call-id"), code == 200 ? 100 : 404, "deliverystatus = 0"));
                }
                break;
            case "SUBSCRIBE":
                if (code == 200) {
                    // Answers to SUBSCRIBEs not in the map, or answered before, are ignored.
                    Integer id = pendingSubscribes.remove(h.get("call-id"));
                    if (id != null) Timber.d("subscribed %d", id);
                    if (id != null && dialerService.subscribeThread != null) dialerService.subscribeThread.removeSubscription(id);
                }
                break;
            default:
                break;
        }
    }

    private void onRequest(String method, String head, Map<String, String> h, String body, SocketAddress from) {
        // File BYEs and file INVITEs are taken first; call requests next; every other request,
        // known or not, gets 200 OK before it is handled.
        if (method.equals("BYE") && onFileDelivered(h, from)) return;
        if (method.equals("INVITE") && body.contains("a=file-selector")) {
            onFileInvite(h, body, from);
            return;
        }
        if (onCallRequest(method, head, h, body, from)) return;
        respond(200, "OK", h, from);
        // String.valueOf turns a missing Event header into "null", so the check needs no null
        // test.
        if (method.equals("NOTIFY") && String.valueOf(h.get("event")).startsWith("presence")) {
            String fromHeader = h.get("from");
            // The number comes from the PIDF entity and otherwise from the From user; a NOTIFY
            // with neither is answered but ignored.
            String number = between(body, "entity=\"sip:", "@");
            if (number == null && fromHeader != null) number = between(fromHeader, "sip:", "@");
            if (number == null) return;
            String basic = between(body, "<basic>", "</basic>");
            String status = between(body, "<im:im>", "</im:im>");
            // basic open without im:im gives online; basic closed gives offline even if im:im says
            // away; no basic and no im:im gives offline.
            if (status == null) status = "open".equals(basic) ? "online" : "offline";
            if ("closed".equals(basic)) status = "offline";
            String note = between(body, "<note>", "</note>");
            // The map holds "" for a missing note, while onPresence gets the raw value, which may
            // be null.
            presence.put(number, new String[]{status, note == null ? "" : note});
            dialerService.onPresence(number, status, note);
        } else if (method.equals("MESSAGE")) {
            onMessage(h, body);
        }
    }

    public boolean isGroup(String id) {
        // Only groups already stored locally count.
        return MessageDatabase.getInstance(dialerService).groupExists(id);
    }

    /** A MESSAGE to a user or group through the switch; headers are X- lines ending in CRLF. */
    public void sendMessageRequest(String to, String callId, String headers, String body) {
        // Only IM messages are tracked for an answer; notices are sent without tracking. Both the
        // request URI and the To header name the target.
        if (headers.startsWith("X-Msg-Type: IM")) pendingMessages.add(callId);
        ByteArray b = request("MESSAGE", to, to, callId);
        b.append(headers);
        finish(b, "text/plain;charset=UTF-8", body);
    }

    /** A notice without text (TYPING, DELIVERED, SEEN) about a chat or group. */
    public void sendNotice(String to, String kind, String groupId, String body) {
        // For DELIVERED and SEEN the body is the Call-ID of the message concerned, which the
        // receiver passes to markOutgoing.
        sendMessageRequest(to, MessageManager.generateCallIdPrefix(username), "X-Msg-Type: " + kind + "\r\n"
                + (groupId == null ? "" : "X-Group-Id: " + groupId + "\r\n"), body);
    }

    /** Asks the switch for a group's name and members; they come back as a GROUP_SUBJECT update. */
    public void requestGroupInfo(String groupId) {
        // The group id is both the target and the X-Group-Id.
        sendNotice(groupId, "GROUP_INFO", groupId, "");
    }

    /** The read receipt: the received row leaves the unseen list and the sender hears of it. */
    public void sendSeen(String to, String callId, boolean isGroup) {
        ContentValues cv = new ContentValues();
        // Marks the received rows (messagetype 1) with this Call-ID with 3210, the value that SEEN
        // writes on own rows, and notifies the URI of the table that was changed.
        cv.put("deliverystatus", 3210);
        MessageDatabase db = MessageDatabase.getInstance(dialerService);
        db.writeDb.update(isGroup ? "group_messages" : "messages", cv, "callerid = ? AND messagetype = 1", new String[]{callId});
        db.appContext.getContentResolver().notifyChange(isGroup ? MessageDatabase.groupMessageUri : MessageDatabase.messageUri, null);
        sendNotice(to, "SEEN", isGroup ? to : null, callId);
    }

    /** Sets the status of an own message (either table) where the condition holds. */
    private void markOutgoing(String callId, int status, String where) {
        ContentValues cv = new ContentValues();
        cv.put("deliverystatus", status);
        MessageDatabase db = MessageDatabase.getInstance(dialerService);
        for (String table : new String[]{"messages", "group_messages"}) {
            // Both tables are updated because the Call-ID may be in either, but only own rows
            // (messagetype 0). where is appended as given: "1" adds no condition, while
            // "deliverystatus < 200" keeps DELIVERED from lowering a row that is already at 3210.
            db.writeDb.update(table, cv, "callerid = ? AND messagetype = 0 AND " + where, new String[]{callId});
        }
        db.appContext.getContentResolver().notifyChange(MessageDatabase.messageUri, null);
        db.appContext.getContentResolver().notifyChange(MessageDatabase.groupMessageUri, null);
    }

    /** The sent text is stored as an own row, waiting for the switch's answer. */
    public void onMessageSent(Message m, String text) {
        MessageEntry e = new MessageEntry();
        e.number = m.getUser();
        e.content = text;
        e.callerId = m.getCallID();
        e.ocid = m.getOcid();
        e.qcid = m.getQcid();
        e.time = m.getTimeStamp();
        // Type 0 is an own row; its statuses stay 0 until the switch's answer or a receipt changes
        // them.
        e.type = 0;
        e.status = 0;
        e.deliveryStatus = 0;
        store(e, isGroup(e.number) ? e.number : null);
    }

    private void store(MessageEntry e, String groupId) {
        MessageDatabase db = MessageDatabase.getInstance(dialerService);
        if (groupId == null) {
            db.createMessageLog(e);
            return;
        }
        e.groupId = groupId;
        e.isGroup = true;
        // In a group table an own row stores the own username as its number, while a received row
        // keeps the sender.
        if (e.type == 0) e.number = username;
        db.createGroupMessageLog(e);
    }

    /** A quote: the text goes out with the quoted message's id, sender and preview. */
    public void sendQuoteMessage(String number, String text, boolean isGroup, ByteArray quoteData, String quoteFromUser, String qcid) {
        // createMessages returns the message or its parts; all are sent and the queue flushed, but
        // only the first one's ids are stored, with the whole text.
        java.util.List<Message> messages = messageManager.createMessages(number, new ByteArray(text), isGroup,
                quoteData.toString(), quoteFromUser, qcid, null);
        for (Message m : messages) messageManager.sendMessage(m);
        messageManager.flushQueue();
        onMessageSent(messages.get(0), text);
    }

    /** A chat option (name and value, its time and duration) switched on or off for a number. */
    public void setOption(String number, String name, String value, long time, int duration, boolean enabled) {
        // The body reads name=value;time;duration;flag: setOption("1001", "mute", "1", t, 60,
        // true) sends "mute=1;t;60;1" with t written out.
        sendNotice(number, "OPTION", null, name + "=" + value + ";" + time + ";" + duration + ";" + (enabled ? 1 : 0));
    }

    /** A MESSAGE from the switch: a text, a typing notice, a delivery or seen receipt, or a group update. */
    private void onMessage(Map<String, String> h, String body) {
        // A missing From becomes "null", which has no "sip:", so from is null.
        String from = between(String.valueOf(h.get("from")), "sip:", "@");
        // A MESSAGE without X-Msg-Type is a text; unknown kinds are dropped after onRequest
        // already answered 200.
        String kind = h.getOrDefault("x-msg-type", "IM");
        String groupId = h.get("x-group-id");
        String callId = h.get("call-id");
        MessageDatabase db = MessageDatabase.getInstance(dialerService);
        switch (kind) {
            case "TYPING":
                LocalBroadcaster.getInstance(dialerService).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.messageintent")
                        .putExtra("typing_mesage", from).putExtra("groupID", groupId));
                return;
            case "DELIVERED":
                markOutgoing(body, 200, "deliverystatus < 200");
                MessageStatusDao.updateDeliveryStatus(body, from, System.currentTimeMillis());
                return;
            case "SEEN":
                markOutgoing(body, 3210, "1");
                MessageStatusDao.updateSeenStatus(body, from, System.currentTimeMillis());
                return;
            case "GROUP_SUBJECT":
            case "GROUP_ADD":
            case "GROUP_REMOVE":
                String subject = h.getOrDefault("x-group-subject", "");
                // Any of the three kinds creates an unknown group; an existing one is written
                // again only for GROUP_SUBJECT, which takes the new subject. The member list is
                // then replaced from the header and a system line logged, e.g. GROUP_ADD from 1001
                // with body 1002 logs "1001 added 1002".
                if (!db.groupExists(groupId)) db.createGroup(groupId, subject, "", from, 0, "", 0);
                else if (kind.equals("GROUP_SUBJECT")) db.createGroup(groupId, subject, "", from, 0, "", 0);
                db.updateGroupNumber(groupId, h.getOrDefault("x-group-members", ""));
                db.logSystemGroupMessage(callId, groupId, from + (kind.equals("GROUP_SUBJECT") ? " named the group " + body
                        : kind.equals("GROUP_ADD") ? " added " + body : " removed " + body));
                return;
            case "IM":
                break;
            default:
                return;
        }
        String part = h.get("x-multipart");
        if (part != null) {
            // "n/total" is 1-based: "2/3" fills parts[1] of a 3-slot array kept under sender plus
            // timestamp. Each part returns here until every slot is filled, then they are joined
            // in index order, whatever the order of arrival.
            int n = Integer.parseInt(part.split("/")[0]);
            int total = Integer.parseInt(part.split("/")[1]);
            String key = from + h.get("x-timestamp");
            String[] parts = messageParts.computeIfAbsent(key, k -> new String[total]);
            parts[n - 1] = body;
            for (String p : parts) if (p == null) return;
            messageParts.remove(key);
            body = String.join("", parts);
            // The digits of n-1 at the end of the completing part's Call-ID are replaced by "0":
            // n=3 with "abc2" gives "abc0", and n=13 with "xyz12" gives "xyz0".
            callId = callId.substring(0, callId.length() - String.valueOf(n - 1).length()) + "0";
        }
        MessageEntry e = new MessageEntry();
        e.number = from;
        e.content = body;
        e.callerId = callId;
        e.ocid = callId;
        e.qcid = h.get("x-qcid");
        e.quoteFromUser = h.get("x-quote-from");
        e.quoteData = h.get("x-quote-data");
        // X-Timestamp is read as a number of milliseconds; without it the arrival time is used.
        e.time = h.containsKey("x-timestamp") ? Long.parseLong(h.get("x-timestamp")) : System.currentTimeMillis();
        e.type = 1;
        e.status = 1;
        // Received rows start at 200; a file row changes this below.
        e.deliveryStatus = 200;
        if (groupId != null && !db.groupExists(groupId)) db.createGroup(groupId, "", "", from, 0, "", 0);
        // a chat file: the row shows its progress until the download from the file server ends (DialerService.onResult);
        // where the data-usage settings keep its kind from downloading on this network, the row offers a tap to download (7347)
        String fileName = body.startsWith("sendFILE:{{{") ? FileMarkerParser.extractFileName(body.split(":::::")[0].replace("}}}", "") + "}}}") : null;
        java.io.File file = fileName == null ? null : new java.io.File(FileTransferTask.getReceivedDirectory(), fileName);
        if (file != null) {
            e.filePath = file.getAbsolutePath();
            e.deliveryStatus = 2;
            if (!downloadsByItself(fileName)) e.deliveryStatus = 7347;
        }
        store(e, groupId);
        dialerService.broadcastDashboard("TYPE_UNSEEN_IMS_COUNT_SIGNAL", true);
        // Only files allowed to download by themselves start here, posted to the main thread; id
        // exists because callId is reassigned above and so cannot be captured by the lambda.
        if (file != null && e.deliveryStatus == 2) {
            String id = callId;
            dialerService.handler.post(() -> new FileTransferTask(dialerService).startFileDownload(FileTransferTask.uploadDownloadUrl,
                    username, dialerService.getPassword(), fileName, file, id, groupId != null, dialerService, dialerService));
        }
        // DELIVERED goes out for every stored text, with the rewritten Call-ID for a joined
        // multipart; parts still waiting returned earlier and send none.
        sendNotice(from, "DELIVERED", groupId, callId);
    }

    /** The data-usage setting (DataUsageSettingsActivity: image, audio, video, document) of the current network for this file's kind. */
    public static boolean downloadsByItself(String fileName) {
        MimeType kind = MimeTypeResolver.getFileType(fileName);
        // Image gives 0, Audio 1, Video 2 and every other kind 3, so an image on Wi-Fi reads
        // "MEDIA_ON_WIFI_DATAIndex0"; any network other than Wi-Fi reads the mobile keys.
        int index = kind == MimeType.Image ? 0 : kind == MimeType.Audio ? 1 : kind == MimeType.Video ? 2 : 3;
        boolean wifi = ConnectionService.networkType == ConnectionService.NetworkType.WIFI;
        return AccountPreferences.getBoolean((wifi ? "MEDIA_ON_WIFI_DATA" : "MEDIA_ON_MOBILE_DATA") + "Index" + index);
    }

    /** A final answer that repeats the request's Via, From, To, Call-ID and CSeq. */
    private void respond(int code, String reason, Map<String, String> h, SocketAddress to) {
        ByteArray b = new ByteArray(600);
        b.append("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
        // Headers are copied as received, and missing ones are left out; the To gets no own tag
        // here, unlike appendResponseHeaders.
        for (String name : new String[]{"Via", "From", "To", "Call-ID", "CSeq"}) {
            String value = h.get(name.toLowerCase());
            if (value != null) b.append(name).append(": ").append(value).append("\r\n");
        }
        b.append("Content-Length: 0\r\n\r\n");
        sendPacket(b, to);
    }

    // ---- File transfer: an INVITE whose SDP names the file; the UDP transfer goes to the address of the answer ----

    public final app.filetransfer.FileSendQueue fileSendQueue = new app.filetransfer.FileSendQueue(this);
    /** Call-ID -> number and path of a file INVITE sent. */
    private final Map<String, String[]> fileInvites = new ConcurrentHashMap<>();

    /** The a=file-selector line is what FileInfo reads on the other side. */
    public void sendFileInvite(ByteArray number, app.filetransfer.FileInfo info, String callId) {
        String to = number.toString();
        // The Call-ID is stored before the INVITE is queued, so even an early answer finds it.
        fileInvites.put(callId, new String[]{to, info.getPath()});
        ByteArray b = request("INVITE", to, to, callId);
        b.append("Contact: <sip:").append(username).append('@').append(localIp).append(':').append(localPort).append(">\r\n");
        finish(b, "application/sdp", "v=0\r\no=" + username + " 1 1 IN IP4 " + localIp + "\r\ns=file\r\nc=IN IP4 " + localIp
                + "\r\nt=0 0\r\nm=message 9 udp file\r\na=file-selector:name:\"" + info.name + "\" type:" + info.mimeType + " size:"
                + info.size + " hash:md5:" + info.hashKey + "\r\na=file-disposition:attachment\r\na=chunk-size:1024\r\na=zipped:false\r\n");
    }

    /** The answer to a file INVITE: 200 starts the sending to the address in its SDP, a refusal fails the file. */
    private boolean onFileResponse(int code, Map<String, String> h, String body) {
        String callId = h.get("call-id");
        String[] f = fileInvites.get(callId);
        // Provisional answers to an own file INVITE are swallowed (true); Call-IDs not in the map
        // return false so the other handlers get them.
        if (f == null || code < 200) return f != null;
        // Every final answer is ACKed, refusals too, with the INVITE's CSeq number read from the
        // answer.
        sendFileDialogRequest("ACK", h.get("from"), h.get("to"), callId, Integer.parseInt(h.get("cseq").split(" ")[0]));
        String host = between(body + "\r\n", "c=IN IP4 ", "\r\n"), media = between(body + "\r\n", "m=", "\r\n");
        // The port is the second token of the m= line: "message 4000 udp file" gives 4000.
        String port = media == null ? null : media.split(" ")[1];
        // A 2xx with a host and port starts the sending and keeps the entry until the BYE;
        // anything else drops the entry and fails the file.
        if (code < 300 && host != null && port != null) {
            fileSendQueue.startFileSending(Integer.parseInt(port), new InetSocketAddress(host.trim(), Integer.parseInt(port)), f[1], f[0], callId);
        } else {
            fileInvites.remove(callId);
            fileSendQueue.failSendingForError(f[0], callId);
        }
        return true;
    }

    /** The receiver's BYE: the file has arrived, and the queue goes on with the next one. */
    private boolean onFileDelivered(Map<String, String> h, SocketAddress from) {
        String callId = h.get("call-id");
        // remove makes this run once per file; a repeated BYE falls through to the call handling.
        String[] f = fileInvites.remove(callId);
        if (f == null) return false;
        respond(200, "OK", h, from);
        app.filetransfer.FileSendTask task = fileSendQueue.senders.remove(callId);
        if (task != null) task.active = false;
        MessageDatabase.getInstance(dialerService).updateMessageDeliveryStatus(callId, 200);
        fileSendQueue.removeFromFileQueue(callId);
        fileSendQueue.processNextFile();
        return true;
    }

    public final app.filetransfer.FileReceiveManager fileReceiveManager = new app.filetransfer.FileReceiveManager(this);
    /** Call-ID -> own From and the sender's To of a file INVITE received. */
    private final Map<String, String[]> fileOffers = new ConcurrentHashMap<>();

    /** A file INVITE: 200 with SDP, and the file is received from the relay address that the INVITE's SDP names. */
    private void onFileInvite(Map<String, String> h, String body, SocketAddress from) {
        String callId = h.get("call-id");
        String host = between(body + "\r\n", "c=IN IP4 ", "\r\n"), media = between(body + "\r\n", "m=", "\r\n");
        ByteArray b = new ByteArray(1500).append("SIP/2.0 200 OK\r\n");
        appendResponseHeaders(b, h);
        byte[] sdp = ("v=0\r\no=" + username + " 1 1 IN IP4 " + localIp + "\r\ns=file\r\nc=IN IP4 " + localIp
                + "\r\nt=0 0\r\nm=message 9 udp file\r\n").getBytes(StandardCharsets.UTF_8);
        sendPacket(b.append("Content-Type: application/sdp\r\nContent-Length: ").append(sdp.length).append("\r\n\r\n").append(sdp), from);
        // The 200 goes out for every copy of the INVITE, but putIfAbsent makes the receiving start
        // only once per Call-ID; the stored To with the own tag is the From of the later BYE.
        if (fileOffers.putIfAbsent(callId, new String[]{h.get("to") + ";tag=" + localTag, h.get("from")}) != null) return;
        // The file comes from the host and port that the sender's SDP names, the port being the
        // second token of its m= line.
        int port = Integer.parseInt(media.split(" ")[1]);
        fileReceiveManager.startFileReceiving(new app.filetransfer.FileInfo(new ByteArray(body)), port,
                new InetSocketAddress(host.trim(), port), between(String.valueOf(h.get("from")), "sip:", "@"), callId);
    }

    /** A failed send ends its dialog; a received file's BYE tells the sender it has arrived. */
    public void onFileTransferEnded(String callId) {
        // A Call-ID sits in at most one of the two maps: a sent file rebuilds its From and To, a
        // received one uses the headers stored when it was offered.
        String[] f = fileInvites.remove(callId);
        if (f != null) sendFileDialogRequest("BYE", "<sip:" + username + "@" + config.SWITCH_IP + ":" + config.SWITCH_PORT + ">;tag=" + localTag,
                "<sip:" + f[0] + "@" + config.SWITCH_IP + ":" + config.SWITCH_PORT + ">", callId, cseq++);
        String[] offer = fileOffers.remove(callId);
        if (offer != null) sendFileDialogRequest("BYE", offer[0], offer[1], callId, cseq++);
    }

    private void sendFileDialogRequest(String method, String fromHeader, String toHeader, String callId, int cseqNumber) {
        // The request URI takes its user from the To header; the caller supplies the CSeq, the
        // INVITE's for an ACK.
        ByteArray b = new ByteArray(800).append(method).append(" sip:").append(between(toHeader, "sip:", "@")).append('@');
        appendDomain(b);
        b.append(" SIP/2.0\r\nVia: SIP/2.0/UDP ").append(localIp).append(':').append(localPort).append(";rport;branch=z9hG4bK");
        appendRandom(b);
        b.append("\r\nFrom: ").append(fromHeader).append("\r\nTo: ").append(toHeader).append("\r\nCall-ID: ").append(callId)
                .append("\r\nCSeq: ").append(cseqNumber).append(' ').append(method).append("\r\nContent-Length: 0\r\n\r\n");
        sendPacket(b, serverAddress);
    }

    // ---- Calls: INVITE/183/200/ACK/BYE/CANCEL with SDP, and the media state the RTP code reads ----

    /** The call in progress: its Call-ID, the other party's number, the direction and when it was answered. */
    public static final class ActiveCall {
        public final String callId, number;
        public final boolean incoming, paid;
        /**
         * Stays 0 until the call is answered, which makes onCallEnded log a duration of 0.
         */
        public long answeredAt;
        /** The per-minute rate the switch sent with 480 (callee offline): a paid call is offered. */
        public String offlineRate;

        ActiveCall(String callId, String number, boolean incoming, boolean paid) {
            this.callId = callId;
            this.number = number;
            this.incoming = incoming;
            this.paid = paid;
        }
    }

    /** What the call screens hear of a call. */
    public interface CallCallback {
        boolean isActive();

        void onCallConnected();

        void sendEvent(String key, String value);
    }

    /** 0 PCMU, 8 PCMA, 18 G.729, 120 Opus, 9818 G.729/PCMA, 9018 G.729/PCMU. */
    public static int codecType = 0;
    public static int packetizationTime = 20;
    public static volatile boolean onHold, playbackPaused, saveReceivedAudio, recordingEnabled, alternateTcpMode, mediaEnabled;
    public static String recordingPath;
    public static long receivedBytes, sentBytes;
    public static byte[][] dataTable;
    public static final java.util.List<SocketAddress> bypassAddresses = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * The same list object as bypassAddresses, so changes through either name show in both.
     */
    public static final java.util.List<SocketAddress> bypassServerAddresses = bypassAddresses;
    /** One socket sends and receives the audio (symmetric RTP); rtpSocket is the same socket. */
    public static DatagramSocket mediaSocket, rtpSocket, videoSocket;
    public static SocketAddress videoRemoteAddress, videoSocketAddress;
    /**
     * At most one call exists: an INVITE that arrives while it is set gets 486.
     */
    public static volatile ActiveCall activeCall;
    public static ByteArray activeCallId;

    /**
     * Set by readSdp and cleared by onCallEnded; startMedia does nothing while it is null.
     */
    public SocketAddress remoteAddress;
    public volatile boolean playRbt, playRingback;
    public int dtmfPayloadType = 101;
    public int resendMode;
    public long lastResendTime;
    public int bypassPacketReceived;
    /** Set only in the byte-saver handshake; while set, audio before 200 OK is not played. */
    public ByteArray byteArray;
    public audio.RtpSession rtpSession;
    public audio.MediaDataSender mediaSender;
    public volatile ByteArray incomingInvite;
    public String remoteNumber;
    public ByteArray fromTag = new ByteArray(40);
    /**
     * isActive is true from the INVITE until onCallEnded, whether or not the call was answered.
     */
    public final CallCallback callback = new CallCallback() {
        public boolean isActive() {
            return activeCall != null;
        }

        public void onCallConnected() {
            dialerService.broadcastValue("call_state", "connected");
        }

        public void sendEvent(String key, String value) {
            dialerService.broadcastValue(key, value);
        }
    };
    /**
     * Set by startCall or the incoming INVITE: dialogFrom is the own side with its tag, dialogTo
     * the other side once known; inviteBranch and inviteCseq let CANCEL and the ACK of a refusal
     * match the INVITE.
     */
    private String dialogFrom, dialogTo, inviteBranch;
    private int inviteCseq;

    public static boolean isCallActive() {
        return activeCall != null && callState == CallState._200_OK;
    }

    private int mediaPort() throws java.net.SocketException {
        // The socket is created once and kept across calls, so the audio port in the SDP stays the
        // same; rtpSocket names the same socket.
        if (mediaSocket == null) {
            mediaSocket = new DatagramSocket();
            rtpSocket = mediaSocket;
        }
        return mediaSocket.getLocalPort();
    }

    /** The SDP of this end: audio on the media socket with the codecs the media code handles. */
    private String sdp(String payloads) throws java.net.SocketException {
        // The DTMF type is appended to the given payloads: with the default, sdp("0 8 18") gives
        // "m=audio <port> RTP/AVP 0 8 18 101". The three rtpmap lines are always written, even
        // when acceptCall offers one codec.
        return "v=0\r\no=" + username + " " + System.currentTimeMillis() + " 1 IN IP4 " + localIp + "\r\ns=call\r\nc=IN IP4 "
                + localIp + "\r\nt=0 0\r\nm=audio " + mediaPort() + " RTP/AVP " + payloads + " " + dtmfPayloadType
                + "\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:18 G729/8000\r\na=rtpmap:" + dtmfPayloadType
                + " telephone-event/8000\r\na=ptime:" + packetizationTime + "\r\n"
                + (videoCall ? "m=video " + videoPort() + " RTP/AVP 99\r\na=rtpmap:99 H264/90000\r\n" : "");
    }

    /** Set for a video call: the SDP offers H.264 on videoSocket. */
    public volatile boolean videoCall;

    private int videoPort() throws java.net.SocketException {
        // onCallEnded closes this socket, so each video call gets a new one.
        if (videoSocket == null || videoSocket.isClosed()) videoSocket = new DatagramSocket();
        return videoSocket.getLocalPort();
    }

    /** INVITE with audio and H.264 video. */
    public void startVideoCall(String number) {
        // Set before startCall so sdp() adds the video line; onCallEnded clears it.
        videoCall = true;
        startCall(number, false);
    }

    /** Reads the other end's SDP: media address, the first audio codec both know, the DTMF type, video. */
    private void readSdp(String body) {
        String host = between(body + "\r\n", "c=IN IP4 ", "\r\n");
        String audioLine = between(body + "\r\n", "m=audio ", "\r\n");
        if (host == null || audioLine == null) return;
        // Codecs start after the port and the profile; the first of 0, 8 and 18 in the other end's
        // order wins: "4000 RTP/AVP 18 0 101" gives port 4000 and codec 18. Without any of them
        // codecType keeps its last value.
        String[] m = audioLine.trim().split(" ");
        remoteAddress = new InetSocketAddress(host.trim(), Integer.parseInt(m[0]));
        for (int i = 2; i < m.length; i++) {
            if (m[i].equals("0") || m[i].equals("8") || m[i].equals("18")) {
                codecType = Integer.parseInt(m[i]);
                break;
            }
        }
        Matcher dtmf = Pattern.compile("a=rtpmap:(\\d+) telephone-event").matcher(body);
        // Without a telephone-event rtpmap the previous value stays.
        if (dtmf.find()) dtmfPayloadType = Integer.parseInt(dtmf.group(1));
        String videoLine = between(body + "\r\n", "m=video ", "\r\n");
        // Video uses the audio host; videoSocketAddress takes whatever videoRemoteAddress holds,
        // also when this SDP has no video line.
        if (videoLine != null) videoRemoteAddress = new InetSocketAddress(host.trim(), Integer.parseInt(videoLine.split(" ")[0]));
        videoSocketAddress = videoRemoteAddress;
    }

    /** INVITE to number with the SDP offer; the call screen follows the state by broadcasts. */
    public void startCall(String number, boolean paid) {
        try {
            String callId = System.currentTimeMillis() + "c" + Integer.toHexString(random.nextInt() & 0x7fffffff);
            // activeCall is set before the INVITE goes out, so its answers match in
            // onCallResponse.
            activeCall = new ActiveCall(callId, number, false, paid);
            activeCallId = new ByteArray(callId);
            remoteNumber = number;
            callState = CallState.INVITE;
            ByteArray b = request("INVITE", number, number, callId);
            String text = b.toString();
            // The branch, the CSeq and the From with the own tag are read back from the text just
            // built: "CSeq: 7 INVITE" gives inviteCseq 7.
            inviteBranch = between(text, "branch=", "\r\n");
            inviteCseq = Integer.parseInt(between(text, "CSeq: ", " INVITE"));
            dialogFrom = between(text, "From: ", "\r\n");
            b.append("Contact: <sip:").append(username).append('@').append(localIp).append(':').append(localPort).append(">\r\n");
            finish(b, "application/sdp", sdp("0 8 18"));
        } catch (Exception e) {
            // A failure, such as the media socket not opening inside sdp(), ends the call at once,
            // which also writes its call-log row.
            Timber.e(e, "startCall");
            onCallEnded(2);
        }
    }

    /** A request inside the call's dialog (ACK, BYE, CANCEL, INFO, REFER). */
    public ByteArray dialogRequest(String method, int cseqNumber, String branch) {
        // Needs activeCall set. A null branch gives a new transaction (BYE, ACK of a 2xx); a given
        // one reuses the INVITE's (CANCEL, ACK of a refusal). Until an answer brought the To with
        // the other end's tag, a plain To without tag is used. The caller adds the blank line.
        ActiveCall call = activeCall;
        ByteArray b = new ByteArray(1500);
        b.append(method).append(" sip:").append(call.number).append('@');
        appendDomain(b);
        b.append(" SIP/2.0\r\nVia: SIP/2.0/UDP ").append(localIp).append(':').append(localPort).append(";rport;branch=")
                .append(branch != null ? branch : "z9hG4bK" + Integer.toHexString(random.nextInt() & 0x7fffffff))
                .append("\r\nMax-Forwards: 70\r\nFrom: ").append(dialogFrom).append("\r\nTo: ").append(dialogTo != null ? dialogTo : "<sip:" + call.number + "@" + config.SWITCH_IP + ":" + config.SWITCH_PORT + ">")
                .append("\r\nCall-ID: ").append(call.callId).append("\r\nCSeq: ").append(cseqNumber).append(' ').append(method)
                .append("\r\nUser-Agent: ").append(userAgent).append("\r\n");
        return b;
    }

    /** Answers to the own INVITE and to BYE/CANCEL; true when the response belonged to the call. */
    private boolean onCallResponse(int code, String method, Map<String, String> h, String body) {
        ActiveCall call = activeCall;
        // Answers for another Call-ID are still kept here for INVITE and BYE, so they never reach
        // onResponse; other methods go on.
        if (call == null || !call.callId.equals(h.get("call-id"))) return method.equals("INVITE") || method.equals("BYE");
        if (!method.equals("INVITE")) return true;
        // 100 Trying changes nothing.
        if (code < 180) return true;
        // The To carrying the other end's tag is taken from every answer from 180 on, and later
        // dialog requests use it.
        dialogTo = h.get("to");
        if (code == 180) {
            callState = CallState._180_RING;
            dialerService.broadcastValue("call_state", "ringing");
        } else if (code == 183) {
            callState = CallState._183_PROGRESS;
            // 183 reads the SDP and starts the early media before any answer.
            readSdp(body);
            startMedia();
        } else if (code < 300) {
            // Every 2xx is ACKed with a new branch, resent copies too; a copy that comes after the
            // call is connected is only ACKed.
            sendPacket(finishAck(dialogRequest("ACK", inviteCseq, null)), serverAddress);
            if (callState == CallState._200_OK) return true;
            readSdp(body);
            callState = CallState._200_OK;
            call.answeredAt = System.currentTimeMillis();
            startMedia();
            callback.onCallConnected();
        } else {
            // The ACK of a refusal reuses the INVITE's branch and CSeq, as the same transaction.
            sendPacket(finishAck(dialogRequest("ACK", inviteCseq, inviteBranch)), serverAddress);
            // The "\n" lets a Rate= at the end of the header be found: "Rate=0.05" gives "0.05";
            // without the header the text is "null\n" and the rate stays null.
            if (code == 480) call.offlineRate = between(h.get("x-itelswitchplus") + "\n", "Rate=", "\n");
            onCallEnded(0); // an own call that was not answered is outgoing, not missed
        }
        return true;
    }

    private static ByteArray finishAck(ByteArray b) {
        return b.append("Content-Length: 0\r\n\r\n");
    }

    /** INVITE, ACK, BYE and CANCEL from the switch; true when handled here. */
    private boolean onCallRequest(String method, String head, Map<String, String> h, String body, SocketAddress from) {
        ActiveCall call = activeCall;
        boolean inCall = call != null && call.callId.equals(h.get("call-id"));
        switch (method) {
            case "INVITE":
                // Any INVITE while a call exists, including one with the current Call-ID, is
                // answered 486 and does not touch the call.
                if (call != null) {
                    respond(486, "Busy Here", h, from);
                    return true;
                }
                String number = between(String.valueOf(h.get("from")), "sip:", "@");
                activeCall = new ActiveCall(h.get("call-id"), number, true, false);
                activeCallId = new ByteArray(h.get("call-id"));
                remoteNumber = number;
                // The whole INVITE is kept so acceptCall, the decline and the 487 can rebuild its
                // answer headers.
                incomingInvite = new ByteArray(head + "\r\n\r\n" + body);
                // The own From is their To plus the own tag, and their From with its tag becomes
                // the To.
                dialogFrom = h.get("to") + ";tag=" + localTag;
                dialogTo = h.get("from");
                fromTag = new ByteArray(localTag);
                // A missing tag gives the text "null".
                toTag = new ByteArray(String.valueOf(param(dialogTo, "tag")));
                readSdp(body);
                callState = CallState._180_RING;
                ByteArray ringing = new ByteArray(600).append("SIP/2.0 180 Ringing\r\n");
                appendResponseHeaders(ringing, h);
                sendPacket(ringing.append("Content-Length: 0\r\n\r\n"), from);
                dialerService.onIncomingCall(number);
                return true;
            case "ACK":
                return true;
            case "BYE":
                respond(200, "OK", h, from);
                // BYE is always answered 200; only one for the current call ends it, logged as
                // incoming or outgoing.
                if (inCall) onCallEnded(call.incoming ? 1 : 0);
                return true;
            case "CANCEL":
                respond(200, "OK", h, from);
                // Only a CANCEL for the current, unanswered call ends it; the 487 answers the
                // original INVITE with headers rebuilt from incomingInvite.
                if (inCall && callState != CallState._200_OK) {
                    ByteArray terminated = new ByteArray(600).append("SIP/2.0 487 Request Terminated\r\n");
                    appendResponseHeaders(terminated, headers(incomingInvite.toString()));
                    sendPacket(terminated.append("Content-Length: 0\r\n\r\n"), from);
                    onCallEnded(2);
                }
                return true;
            default:
                return false;
        }
    }

    /** Via, From, To (with the own tag), Call-ID and CSeq of the request being answered. */
    private void appendResponseHeaders(ByteArray b, Map<String, String> h) {
        // The To gets the own tag appended to the request's To as received.
        b.append("Via: ").append(h.get("via")).append("\r\nFrom: ").append(h.get("from")).append("\r\nTo: ").append(h.get("to"))
                .append(";tag=").append(localTag).append("\r\nCall-ID: ").append(h.get("call-id")).append("\r\nCSeq: ")
                .append(h.get("cseq")).append("\r\n");
    }

    /** 200 OK with the SDP answer to the INVITE that rang; the ringing stops. */
    public void acceptCall(ByteArray invite) throws Exception {
        // The answer offers only the codec readSdp chose; the media starts later through
        // onCallAccepted.
        DefaultRingtone.stop();
        ByteArray b = new ByteArray(1500).append("SIP/2.0 200 OK\r\n");
        appendResponseHeaders(b, headers(invite.toString()));
        b.append("Contact: <sip:").append(username).append('@').append(localIp).append(':').append(localPort).append(">\r\n");
        finish(b, "application/sdp", sdp(String.valueOf(codecType)));
        activeCall.answeredAt = System.currentTimeMillis();
    }

    /** The media starts once the answer is sent. */
    public void onCallAccepted(String callId) {
        // startMedia does nothing until readSdp has set remoteAddress, and runs once per call
        // since mediaEnabled stays set until onCallEnded.
        startMedia();
    }

    /** The own hang-up: BYE when answered, CANCEL while the own INVITE rings, 603 to a ringing INVITE. */
    public void endCall() {
        ActiveCall call = activeCall;
        if (call == null) return;
        // Answered: BYE with a new CSeq. Incoming and ringing: 603 to the INVITE, sent to the
        // switch. Own INVITE unanswered: CANCEL with the INVITE's branch and CSeq and no To tag.
        // Each branch ends the call at once without waiting for answers.
        if (callState == CallState._200_OK) {
            sendPacket(finishAck(dialogRequest("BYE", cseq++, null)), serverAddress);
            onCallEnded(call.incoming ? 1 : 0);
        } else if (call.incoming) {
            Map<String, String> h = headers(incomingInvite.toString());
            ByteArray b = new ByteArray(600).append("SIP/2.0 603 Decline\r\n");
            appendResponseHeaders(b, h);
            sendPacket(b.append("Content-Length: 0\r\n\r\n"), serverAddress);
            onCallEnded(2);
        } else {
            dialogTo = null;
            sendPacket(finishAck(dialogRequest("CANCEL", inviteCseq, inviteBranch)), serverAddress);
            onCallEnded(0);
        }
    }

    private synchronized void startMedia() {
        // Starts only once a remote address is known and media is not yet on; synchronized, so two
        // answers cannot start it twice.
        if (remoteAddress == null || mediaEnabled) return;
        if (rtpSession == null) rtpSession = new audio.RtpSession(this);
        if (mediaSender == null) mediaSender = new audio.MediaDataSender(this);
        // Waits at most 200 × 5 ms = 1 s for the sender's outgoing packet, then starts anyway; an
        // interrupt returns with the media still off.
        for (int i = 0; i < 200 && mediaSender.outPacket == null; i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
        mediaEnabled = true;
        rtpSession.reconfigure();
        mediaSender.prepareSession();
        mediaSender.startTime = System.currentTimeMillis();
        mediaSender.durationActive = 1;
    }

    /** Ends the call: ringing and media stop, a call-log row is written (type 0 out, 1 in, 2 missed) and the service is told. */
    public synchronized void onCallEnded(int type) {
        ActiveCall call = activeCall;
        // A second end, such as a BYE after the own hang-up, finds no call and writes no second
        // row.
        if (call == null) return;
        DefaultRingtone.stop();
        activeCall = null;
        mediaEnabled = false;
        videoCall = false;
        if (videoSocket != null) videoSocket.close();
        videoRemoteAddress = null;
        if (mediaSender != null) mediaSender.stopRecording();
        if (rtpSession != null) rtpSession.stopPlayback();
        // Answered at 10000 and ended at 75500 gives 65500 ms in the row and 65 s to the service.
        long duration = call.answeredAt == 0 ? 0 : System.currentTimeMillis() - call.answeredAt; // ms, as the call log reads it
        callState = CallState.INITIATING;
        incomingInvite = null;
        remoteAddress = null;
        dialogTo = null;
        messaging.ChatMetadata row = new messaging.ChatMetadata();
        // The row's callerId field gets the number and its number field the Call-ID;
        // futureSendTime carries the paid flag as 1 or 0.
        row.callerId = call.number;
        row.number = call.callId;
        row.type = (short) type;
        row.date = System.currentTimeMillis();
        row.duration = duration;
        row.futureSendTime = call.paid ? 1 : 0;
        if (recordingEnabled) row.processedNumber = recordingPath;
        MessageDatabase.getInstance(dialerService).insertCallLog(row);
        if (type == 2) dialerService.broadcastDashboard("TYPE_MISSED_CALL_COUNT_SIGNAL", true);
        // A call refused with a rate goes to onCalleeOffline instead of onCallEnded.
        if (call.offlineRate != null) dialerService.onCalleeOffline(call.number, call.offlineRate);
        else dialerService.onCallEnded(call.number, duration / 1000);
    }

    /** The app's signature: the SHA-1 of its first signing certificate, "" when none. */
    public String getSignature() {
        try {
            android.content.pm.Signature[] s = dialerService.getPackageManager()
                    .getPackageInfo(dialerService.getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES).signatures;
            if (s == null || s.length == 0) return "";
            // %040x pads the SHA-1 to 40 hex digits, keeping leading zeros; any failure above
            // gives "".
            return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(s[0].toByteArray())));
        } catch (Exception e) {
            return "";
        }
    }

    /** 1 when the signature is the release key's (R.string.app_signature), else 0: then the hold tone goes out. */
    public int isValidSigning(String signature) {
        return signature.equalsIgnoreCase(dialerService.getString(R.string.app_signature)) ? 1 : 0;
    }

    /** Sends the queued chat messages again (the media path calls this in social-bypass mode). */
    public void resendPendingMessages() {
        messageManager.flushQueue();
    }

    /** Stops the signalling; an unregister goes out first when asked. */
    public void shutdown(boolean unregister) {
        // endCall runs first so its BYE, CANCEL or 603 is queued while the socket is still open;
        // the unregister is sent only when registered.
        endCall();
        if (unregister && registered) {
            prepareUnregister();
            sendRegister(0);
        }
        // With running cleared, the close queued below makes the receive loop end without logging.
        running = false;
        retransmissionThread.interrupt();
        registered = false;
        imRegistered = false;
        // closed after the packets queued before it
        if (socket != null) sender.execute(socket::close);
    }

    public static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // %032x keeps leading zeros, giving the 32 lowercase hex digits the digest fields
            // need.
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
