package stubs;

import java.io.Closeable;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the VoIP switch (an outside server): SIP over UDP on 127.0.0.1. It keeps a user
 * table with passwords, answers REGISTER with a digest challenge and checks the answer against
 * that table, keeps the bindings of registered users, stores what they PUBLISH, sends NOTIFY with
 * that presence to the users that SUBSCRIBE to them, relays MESSAGE to the registered recipient
 * and answers the CRLF keep-alive. Chat: MESSAGEs (X-Msg-Type IM, TYPING, DELIVERED, SEEN) go to the
 * user in To, or to every member when To is a group; GROUP_SUBJECT/ADD/REMOVE keep the groups and
 * reach all members with X-Group-Subject and X-Group-Members; GROUP_INFO answers the asker. It
 * keeps every relayed text with its delivery state as history and serves it over the binary
 * packets 0x60 (nonce, missing packet) and 0x62 (history, digest checked), stores SMS packets
 * 0x0101 and answers each with its status, and hands out E2E keys (0x6E, nonce then digest-checked key request). Block list: 0x25
 * blocks a number for the user at its registered address (status 1), 0x2B unblocks and 0x27 lists
 * the stored numbers in pages of five (both a nonce first, then digest checked); a MESSAGE to a
 * user who blocked the sender gets 403. It records the
 * users that sent a privacy change (112). The answer to REGISTER carries the user's balance and the
 * switch's settings for the dialer from its own tables.
 * INVITE/ACK/BYE/CANCEL and their answers go between the two legs of a call. A file INVITE (SDP with
 * a=file-selector) gets two relay ports, one per side, written into the SDP of the INVITE and of
 * its answer; each relay port sends what the other one receives to its own side's last sender.
 * {@link Party} is a second user that a test drives; it can answer a call, call the app and echo RTP.
 * Run: java stubs.SwitchServer [port] [user:password ...]
 */
public final class SwitchServer implements Closeable {
    public static final String REALM = "switch";

    public final DatagramSocket socket;
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** user -> account balance, sent with the answer to REGISTER */
    public final Map<String, String> balances = new ConcurrentHashMap<>();
    /** the switch's settings for the dialer (header -> value, e.g. Dialer-Version, E2E-Support), sent with the answer to REGISTER */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    public final Map<String, SocketAddress> bindings = new ConcurrentHashMap<>();
    /** user -> the pidf body that user published */
    public final Map<String, String> presence = new ConcurrentHashMap<>();
    /** presentity -> the users that subscribed to it */
    public final Map<String, Set<String>> watchers = new ConcurrentHashMap<>();
    /** every SIP request that arrived, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    /** Call-ID -> {caller, callee}: INVITE, ACK, BYE, CANCEL and the answers go to the other leg */
    public final Map<String, SocketAddress[]> calls = new ConcurrentHashMap<>();
    /** group id -> members; group id -> subject */
    public final Map<String, Set<String>> groups = new ConcurrentHashMap<>();
    public final Map<String, String> subjects = new ConcurrentHashMap<>();
    /** every relayed text: from, to (user or group), text, call id, time, group id or "-1" */
    public final List<String[]> history = new CopyOnWriteArrayList<>();
    /** call id -> 0 sent, 2 delivered, 4 seen */
    public final Map<String, Integer> states = new ConcurrentHashMap<>();
    /** SMS by request id: from, to, text */
    public final Map<String, String[]> sms = new ConcurrentHashMap<>();
    /** user or group -> public key, seed (and the group's private key) */
    public final Map<String, String[]> keys = new ConcurrentHashMap<>();
    /** user -> the numbers that user blocked */
    public final Map<String, Set<String>> blocked = new ConcurrentHashMap<>();
    /** user -> the history packets last sent, for the missing-packet request */
    private final Map<String, List<byte[]>> sentHistory = new ConcurrentHashMap<>();
    /** the users whose privacy change packets (112) arrived, in order */
    public final List<String> privacyChanges = new CopyOnWriteArrayList<>();
    /** number prefix -> rate per minute, sent with the 480 to an INVITE for a user who is not online */
    public final Map<String, String> rates = new ConcurrentHashMap<>(Map.of("", "0.05"));
    private final Random random = new Random();
    private volatile boolean running = true;
    /** Call-ID of a file INVITE -> its relay sockets: [0] faces the caller, [1] the callee */
    public final Map<String, DatagramSocket[]> relays = new ConcurrentHashMap<>();
    private final Map<DatagramSocket, SocketAddress> relayPeers = new ConcurrentHashMap<>();

    public SwitchServer(int port) throws Exception {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::loop, "SwitchServer");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        SwitchServer server = new SwitchServer(args.length > 0 ? Integer.parseInt(args[0]) : 5060);
        for (int i = 1; i < args.length; i++) {
            String[] up = args[i].split(":", 2);
            server.addUser(up[0], up[1]);
        }
        System.out.println("switch stand-in on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void addUser(String user, String password) {
        passwords.put(user, password);
        balances.putIfAbsent(user, "0.00");
    }

    /** The first request of the given method whose text contains the given part, waiting up to 5 s. */
    public String awaitRequest(String method, String part) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String r : requests) {
                if (r.startsWith(method + " ") && r.contains(part)) return r;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Override
    public void close() {
        running = false;
        socket.close();
        relays.values().forEach(r -> { r[0].close(); r[1].close(); });
    }

    /** The SDP of a file INVITE (side 1) or of its answer (side 0) pointed at that side's relay port. */
    private String relay(String text, String callId, int side) throws Exception {
        DatagramSocket[] r = relays.get(callId);
        if (r == null) {
            relays.put(callId, r = new DatagramSocket[]{new DatagramSocket(0, InetAddress.getLoopbackAddress()),
                    new DatagramSocket(0, InetAddress.getLoopbackAddress())});
            for (int i = 0; i < 2; i++) forward(r[i], r[1 - i]);
        }
        int split = text.indexOf("\r\n\r\n") + 4;
        String body = text.substring(split).replaceAll("c=IN IP4 \\S+", "c=IN IP4 127.0.0.1")
                .replaceAll("m=(\\w+) \\d+", "m=$1 " + r[side].getLocalPort());
        return text.substring(0, split).replaceAll("Content-Length: \\d+", "Content-Length: "
                + body.getBytes(StandardCharsets.UTF_8).length) + body;
    }

    private void forward(DatagramSocket in, DatagramSocket out) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (!in.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    in.receive(p);
                    relayPeers.put(in, p.getSocketAddress());
                    SocketAddress to = relayPeers.get(out);
                    if (to != null) out.send(new DatagramPacket(p.getData(), p.getLength(), to));
                } catch (Exception e) {
                    if (!in.isClosed()) e.printStackTrace();
                }
            }
        }, "SwitchRelay");
        t.setDaemon(true);
        t.start();
    }

    private void loop() {
        byte[] buf = new byte[65535];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (text.trim().isEmpty()) {
                    send("\r\n", p.getSocketAddress()); // keep-alive pong
                } else if (Character.isLetter(text.charAt(0)) && !text.startsWith("SIP/2.0")) {
                    requests.add(text);
                    handle(new Sip(text), p.getSocketAddress());
                } else if (text.startsWith("SIP/2.0")) {
                    String id = String.valueOf(new Sip(text).header("Call-ID"));
                    SocketAddress[] legs = calls.get(id);
                    if (relays.containsKey(id) && text.contains("\r\nm=")) text = relay(text, id, 0);
                    if (legs != null) send(text, p.getSocketAddress().equals(legs[0]) ? legs[1] : legs[0]);
                } else if (p.getLength() >= 4) {
                    binary(java.util.Arrays.copyOf(p.getData(), p.getLength()), p.getSocketAddress());
                }
            } catch (Exception e) {
                if (running) e.printStackTrace();
            }
        }
    }

    private void handle(Sip req, SocketAddress from) throws Exception {
        String user = req.user("From");
        switch (req.method) {
            case "REGISTER":
                register(req, user, from);
                break;
            case "PUBLISH":
                if (!from.equals(bindings.get(user))) {
                    send(req.response(403, "Forbidden", ""), from);
                    break;
                }
                if ("0".equals(req.header("Expires"))) presence.remove(user);
                else if (!req.body.isEmpty()) presence.put(user, req.body);
                send(req.response(200, "OK", "SIP-ETag: " + user + random.nextInt(1000) + "\r\n"), from);
                for (String watcher : watchers.getOrDefault(user, Set.of())) notify(watcher, user);
                break;
            case "SUBSCRIBE":
                if (!from.equals(bindings.get(user))) {
                    send(req.response(403, "Forbidden", ""), from);
                    break;
                }
                List<String> targets = new ArrayList<>();
                Matcher m = Pattern.compile("<([^>]+)>").matcher(String.valueOf(req.header("X-iTelSwitchPlusAdditionalToList")));
                while (m.find()) targets.add(m.group(1));
                boolean end = "0".equals(req.header("Expires"));
                for (String t : targets) {
                    if (end) watchers.getOrDefault(t, ConcurrentHashMap.newKeySet()).remove(user);
                    else watchers.computeIfAbsent(t, k -> ConcurrentHashMap.newKeySet()).add(user);
                }
                send(req.response(200, "OK", "Expires: " + (end ? 0 : 3600) + "\r\n"), from);
                if (!end) {
                    for (Map.Entry<String, Set<String>> e : watchers.entrySet()) {
                        if (e.getValue().contains(user) && passwords.containsKey(e.getKey())) notify(user, e.getKey());
                    }
                }
                break;
            case "MESSAGE":
                String kind = req.header("X-Msg-Type") == null ? "IM" : req.header("X-Msg-Type");
                SocketAddress to = bindings.get(req.user("To"));
                if (!from.equals(bindings.get(user)) || blocked.getOrDefault(req.user("To"), Set.of()).contains(user)) {
                    send(req.response(403, "Forbidden", ""), from);
                } else if (groups.containsKey(req.user("To")) || kind.startsWith("GROUP_")) {
                    group(req, user, req.user("To"), kind, from);
                } else if (to == null) {
                    send(req.response(480, "Temporarily Unavailable", ""), from);
                } else {
                    send(req.text, to);
                    send(req.response(200, "OK", ""), from);
                    record(req, user, req.user("To"), kind, "-1");
                }
                break;
            case "INVITE":
                SocketAddress callee = bindings.get(req.user("To"));
                if (!from.equals(bindings.get(user))) {
                    send(req.response(403, "Forbidden", ""), from);
                } else if (callee == null) {
                    String rate = rates.get("");
                    for (Map.Entry<String, String> r : rates.entrySet()) {
                        if (req.user("To").startsWith(r.getKey()) && r.getKey().length() > 0) rate = r.getValue();
                    }
                    send(req.response(480, "Temporarily Unavailable", "X-iTelSwitchPlus: Rate=" + rate + "\r\n"), from);
                } else {
                    calls.put(req.header("Call-ID"), new SocketAddress[]{from, callee});
                    send(req.body.contains("a=file-selector") ? relay(req.text, req.header("Call-ID"), 1) : req.text, callee);
                }
                break;
            case "INFO":
                send(req.response(200, "OK", ""), from);
                break;
            case "REFER":
                send(req.response(202, "Accepted", ""), from);
                break;
            case "ACK":
            case "BYE":
            case "CANCEL":
                SocketAddress[] legs = calls.get(String.valueOf(req.header("Call-ID")));
                if (legs != null) send(req.text, from.equals(legs[0]) ? legs[1] : legs[0]);
                else if (!req.method.equals("ACK")) send(req.response(481, "Call Does Not Exist", ""), from);
                break;
            default:
                send(req.response(501, "Not Implemented", ""), from);
        }
    }

    /** A MESSAGE to a group: updates change the group and reach every member, the rest the others. */
    private void group(Sip req, String user, String gid, String kind, SocketAddress from) throws Exception {
        Set<String> members = groups.computeIfAbsent(gid, k -> new java.util.concurrent.CopyOnWriteArraySet<>(List.of(user)));
        if (!members.contains(user)) {
            send(req.response(403, "Forbidden", ""), from);
            return;
        }
        send(req.response(200, "OK", ""), from);
        Set<String> to = new java.util.HashSet<>(members);
        String text = req.text;
        switch (kind) {
            case "GROUP_SUBJECT":
                subjects.put(gid, req.body);
                break;
            case "GROUP_ADD":
                members.add(req.body);
                to.add(req.body);
                break;
            case "GROUP_REMOVE":
                members.remove(req.body);
                break;
            case "GROUP_INFO":
                to = Set.of(user);
                String subject = subjects.getOrDefault(gid, "");
                text = text.replaceFirst("X-Msg-Type: GROUP_INFO", "X-Msg-Type: GROUP_SUBJECT").replace("Content-Length: 0\r\n",
                        "Content-Length: " + subject.getBytes(StandardCharsets.UTF_8).length + "\r\n") + subject;
                break;
            default:
                to.remove(user);
                record(req, user, gid, kind, gid);
        }
        if (kind.startsWith("GROUP_")) {
            int eol = text.indexOf("\r\n");
            text = text.substring(0, eol + 2) + "X-Group-Subject: " + subjects.getOrDefault(gid, "") + "\r\nX-Group-Members: "
                    + String.join(";", members) + "\r\n" + text.substring(eol + 2);
        }
        for (String member : to) {
            SocketAddress address = bindings.get(member);
            if (address != null) send(text, address);
        }
    }

    /** Texts are kept for the history; receipts move their text's state forward. */
    private void record(Sip req, String user, String to, String kind, String gid) {
        if (kind.equals("IM")) {
            String ts = req.header("X-Timestamp") == null ? "" + System.currentTimeMillis() : req.header("X-Timestamp");
            history.add(new String[]{user, to, req.body, req.header("Call-ID"), ts, gid});
            states.put(req.header("Call-ID"), 0);
        } else if (kind.equals("DELIVERED") || kind.equals("SEEN")) {
            states.merge(req.body, kind.equals("SEEN") ? 4 : 2, Math::max);
        }
    }

    /** The binary TLV packets: type, total length, then 2-byte tag, 2-byte length, value. */
    private void binary(byte[] data, SocketAddress from) throws Exception {
        int type = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
        Map<Integer, String> tags = new HashMap<>();
        for (int i = 4; i + 4 <= data.length; ) {
            int tag = (data[i] & 0xFF) << 8 | (data[i + 1] & 0xFF), len = (data[i + 2] & 0xFF) << 8 | (data[i + 3] & 0xFF);
            if (i + 4 + len > data.length) break;
            tags.putIfAbsent(tag, new String(data, i + 4, len, StandardCharsets.UTF_8));
            i += 4 + len;
        }
        String user = tags.getOrDefault(type == 0x0101 ? 0x105 : 1, "");
        if (type == 0x0101) {
            // refused (status 0 in tag 0x109): a wrong password, or a destination that is not a number
            String password = tags.get(0x10A), to = String.valueOf(tags.get(0x102));
            boolean ok = (password == null || password.equals(passwords.get(user))) && to.matches("\\+?[0-9]+");
            if (ok) sms.putIfAbsent(tags.get(0x107), new String[]{user, to, tags.get(0x103)});
            send(new Tlv(0x0101).text(0x107, String.valueOf(tags.get(0x107))).text(0x102, to).number(0x109, ok ? 1 : 0).bytes(), from);
            return;
        }
        Set<String> blocks = blocked.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet());
        if (type == 0x25) {
            boolean ok = from.equals(bindings.get(user)) && tags.containsKey(0x20);
            if (ok) blocks.add(tags.get(0x20));
            send(new Tlv(0x25).number(3, ok ? 1 : 0).bytes(), from);
            return;
        }
        if (type == 112) {
            privacyChanges.add(user);
            return;
        }
        String nonce = tags.get(5);
        boolean known = nonce != null && nonces.contains(nonce) && passwords.containsKey(user)
                && md5(nonce + user + passwords.get(user)).equals(tags.get(2));
        if (type == 0x60 && tags.containsKey(33) && known) {
            List<byte[]> sent = sentHistory.getOrDefault(user, List.of());
            int index = Integer.parseInt(tags.get(33)) - 1;
            if (index >= 0 && index < sent.size()) send(sent.get(index), from);
        } else if (type == 0x60 || (type == 0x6E || type == 0x27 || type == 0x2B) && nonce == null) {
            String fresh = Long.toHexString(random.nextLong());
            nonces.add(fresh);
            Map<Integer, String> reply = new java.util.LinkedHashMap<>();
            reply.put(5, fresh);
            if (type == 0x6E) copy(tags, reply, 0xA0, 0x3F);
            send(packet(type, reply), from);
        } else if (type == 0x62 && known) {
            List<String[]> rows = new ArrayList<>();
            String chat = tags.getOrDefault(61, "-1"), end = tags.getOrDefault(67, "-1"), gid = tags.get(63);
            for (String[] m : history) {
                boolean mine = m[5].equals("-1") ? m[0].equals(user) || m[1].equals(user)
                        : groups.getOrDefault(m[5], Set.of()).contains(user);
                boolean inChat = gid != null ? m[5].equals(gid) : chat.equals("-1")
                        || m[5].equals("-1") && (m[0].equals(chat) || m[1].equals(chat));
                if (mine && inChat && (end.equals("-1") || Long.parseLong(m[4]) < Long.parseLong(end))) rows.add(m);
            }
            List<byte[]> packets = new ArrayList<>();
            for (int i = 0; i < Math.max(1, rows.size()); i++) {
                Tlv b = new Tlv(0x62);
                b.number(23, Math.max(1, rows.size())).number(24, i + 1);
                if (i < rows.size()) {
                    String[] m = rows.get(i);
                    b.text(61, m[0]).text(62, m[1]).text(64, m[2]).text(65, m[3]).text(66, m[4]).number(3, states.getOrDefault(m[3], 0)).text(63, m[5]);
                }
                packets.add(b.bytes());
            }
            sentHistory.put(user, packets);
            for (byte[] p : packets) send(p, from);
        } else if (type == 0x27 && known) {
            List<String> numbers = new ArrayList<>(blocks);
            int pages = Math.max(1, (numbers.size() + 4) / 5);
            String asked = tags.get(0x21);
            for (int p = 1; p <= pages; p++) {
                if (asked != null && p != (asked.charAt(0) | asked.charAt(1) << 8)) continue;
                Tlv b = new Tlv(0x27).number(0x18, p).number(0x17, pages);
                for (String n : numbers.subList((p - 1) * 5, Math.min(numbers.size(), p * 5))) b.text(0x20, n);
                send(b.bytes(), from);
            }
        } else if (type == 0x2B && known) {
            send(new Tlv(0x2B).number(3, blocks.remove(String.valueOf(tags.get(0x20))) ? 1 : 0).bytes(), from);
        } else if (type == 0x6E && known) {
            Map<Integer, String> reply = new java.util.LinkedHashMap<>();
            String owner = tags.containsKey(0xA0) ? tags.get(0xA0) : tags.get(0x3F);
            String[] k = keys.computeIfAbsent(owner, o -> new String[]{"pk-" + Long.toHexString(random.nextLong()),
                    "seed-" + Long.toHexString(random.nextLong()), "gk-" + Long.toHexString(random.nextLong())});
            reply.put(0xA1, k[0]);
            reply.put(0xA2, k[1]);
            copy(tags, reply, 0xA0, 0x3F);
            if (tags.containsKey(0x3F)) reply.put(0xA4, k[2]);
            send(packet(type, reply), from);
        }
    }

    private static void copy(Map<Integer, String> from, Map<Integer, String> to, int... tags) {
        for (int t : tags) if (from.containsKey(t)) to.put(t, from.get(t));
    }

    private static byte[] packet(int type, Map<Integer, String> tags) {
        Tlv b = new Tlv(type);
        tags.forEach(b::text);
        return b.bytes();
    }

    /** Builds one TLV packet. */
    static final class Tlv {
        private final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

        Tlv(int type) {
            out.write(type >> 8);
            out.write(type);
            out.write(0);
            out.write(0);
        }

        Tlv text(int tag, String value) {
            byte[] v = value.getBytes(StandardCharsets.UTF_8);
            out.write(tag >> 8);
            out.write(tag);
            out.write(v.length >> 8);
            out.write(v.length);
            out.write(v, 0, v.length);
            return this;
        }

        Tlv number(int tag, int value) {
            out.write(tag >> 8);
            out.write(tag);
            out.write(0);
            out.write(2);
            out.write(value >> 8);
            out.write(value);
            return this;
        }

        byte[] bytes() {
            byte[] b = out.toByteArray();
            b[2] = (byte) (b.length >> 8);
            b[3] = (byte) b.length;
            return b;
        }
    }

    private void send(byte[] b, SocketAddress to) throws Exception {
        socket.send(new DatagramPacket(b, b.length, to));
    }

    private void register(Sip req, String user, SocketAddress from) throws Exception {
        String auth = req.header("Authorization");
        String nonce = param(auth, "nonce");
        if (auth == null || !nonces.contains(nonce)) {
            challenge(req, from, auth != null);
            return;
        }
        String password = passwords.get(user);
        String ha1 = md5(user + ":" + REALM + ":" + password);
        String ha2 = md5("REGISTER:" + param(auth, "uri"));
        String expected = param(auth, "qop") == null ? md5(ha1 + ":" + nonce + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + param(auth, "nc") + ":" + param(auth, "cnonce") + ":auth:" + ha2);
        if (password == null || !user.equals(param(auth, "username")) || !expected.equals(param(auth, "response"))) {
            challenge(req, from, false);
            return;
        }
        String expires = req.header("Expires") == null ? "60" : req.header("Expires");
        if (expires.equals("0")) bindings.remove(user);
        else bindings.put(user, from);
        StringBuilder extra = new StringBuilder("Expires: " + expires + "\r\nBalance: " + balances.getOrDefault(user, "0.00") + "\r\n");
        settings.forEach((name, value) -> extra.append(name).append(": ").append(value).append("\r\n"));
        send(req.response(200, "OK", extra.toString()), from);
    }

    private void challenge(Sip req, SocketAddress from, boolean stale) throws Exception {
        String nonce = Long.toHexString(random.nextLong());
        nonces.add(nonce);
        send(req.response(401, "Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce
                + "\", qop=\"auth\", algorithm=MD5" + (stale ? ", stale=true" : "") + "\r\n"), from);
    }

    /** NOTIFY to watcher with the presence that presentity published (closed when none). */
    private void notify(String watcher, String presentity) throws Exception {
        SocketAddress to = bindings.get(watcher);
        if (to == null) return;
        String domain = "127.0.0.1:" + port();
        String body = presence.getOrDefault(presentity, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"sip:" + presentity + "@" + domain
                + "\"><tuple id=\"" + presentity + "\"><status><basic>closed</basic></status></tuple></presence>\r\n");
        send("NOTIFY sip:" + watcher + "@" + domain + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + domain + ";branch=z9hG4bK" + random.nextInt(1 << 30) + "\r\n"
                + "From: <sip:" + presentity + "@" + domain + ">;tag=" + random.nextInt(1 << 30) + "\r\n"
                + "To: <sip:" + watcher + "@" + domain + ">\r\n"
                + "Call-ID: notify-" + watcher + "-" + presentity + "\r\n"
                + "CSeq: " + (1 + random.nextInt(1000)) + " NOTIFY\r\n"
                + "Event: presence\r\nSubscription-State: active\r\n"
                + "Content-Type: application/pidf+xml\r\n"
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body, to);
    }

    private void send(String text, SocketAddress to) throws Exception {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(b, b.length, to));
    }

    static String param(String header, String name) {
        if (header == null) return null;
        Matcher m = Pattern.compile("(?:^|[ ,])" + name + "=\"?([^\",]*)\"?").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }

    /** A parsed SIP message. */
    static final class Sip {
        final String text, method, body;
        final Map<String, String> headers = new HashMap<>();

        Sip(String text) {
            this.text = text;
            int split = text.indexOf("\r\n\r\n");
            String head = split < 0 ? text : text.substring(0, split);
            body = split < 0 ? "" : text.substring(split + 4);
            String[] lines = head.split("\r\n");
            method = lines[0].split(" ")[0];
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c > 0) headers.putIfAbsent(lines[i].substring(0, c).trim().toLowerCase(), lines[i].substring(c + 1).trim());
            }
        }

        String header(String name) {
            return headers.get(name.toLowerCase());
        }

        String user(String header) {
            Matcher m = Pattern.compile("sip:([^@;>]+)@").matcher(String.valueOf(header(header)));
            return m.find() ? m.group(1) : "";
        }

        String response(int code, String reason, String extra) {
            StringBuilder b = new StringBuilder("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
            for (String h : new String[]{"Via", "From", "To", "Call-ID", "CSeq"}) {
                if (header(h) != null) b.append(h).append(": ").append(header(h)).append("\r\n");
            }
            return b.append(extra).append("Content-Length: 0\r\n\r\n").toString();
        }
    }

    /** A second user of the switch that a test drives: register, publish, subscribe, send a message. */
    public static final class Party implements Closeable {
        public final String user, password;
        public final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        public final List<String> received = new CopyOnWriteArrayList<>();
        private final SocketAddress server;
        private final String domain;
        private int cseq = 1;
        private volatile boolean running = true;

        public Party(SwitchServer server, String user, String password) throws Exception {
            this.user = user;
            this.password = password;
            this.server = new InetSocketAddress(InetAddress.getLoopbackAddress(), server.port());
            this.domain = "127.0.0.1:" + server.port();
            Thread t = new Thread(this::loop, "Party-" + user);
            t.setDaemon(true);
            t.start();
            Thread e = new Thread(this::echo, "PartyRtp-" + user);
            e.setDaemon(true);
            e.start();
        }

        private void loop() {
            byte[] buf = new byte[65535];
            while (running) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    if (!text.startsWith("SIP/2.0") && !text.startsWith("INVITE") && !text.startsWith("ACK") && Character.isLetter(text.charAt(0))) {
                        byte[] ok = new Sip(text).response(200, "OK", "").getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(ok, ok.length, p.getSocketAddress()));
                    }
                    received.add(text);
                } catch (Exception e) {
                    if (running) e.printStackTrace();
                }
            }
        }

        /** Takes the first message received that starts with the given text, waiting up to 5 s. */
        public String await(String start) throws InterruptedException {
            for (int i = 0; i < 100; i++) {
                for (String s : received) {
                    if (s.startsWith(start) && received.remove(s)) return s;
                }
                Thread.sleep(50);
            }
            return null;
        }

        private String request(String method, String to, String extra, String contentType, String body) throws Exception {
            byte[] content = body.getBytes(StandardCharsets.UTF_8);
            String text = method + " sip:" + to + "@" + domain + " SIP/2.0\r\n"
                    + "Via: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + ";branch=z9hG4bK" + cseq + "\r\n"
                    + "Max-Forwards: 70\r\nFrom: <sip:" + user + "@" + domain + ">;tag=p" + user + "\r\n"
                    + "To: <sip:" + to + "@" + domain + ">\r\nCall-ID: " + method + user + cseq + "\r\n"
                    + "CSeq: " + cseq++ + " " + method + "\r\n" + extra
                    + (contentType == null ? "" : "Content-Type: " + contentType + "\r\n")
                    + "Content-Length: " + content.length + "\r\n\r\n" + body;
            byte[] b = text.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(b, b.length, server));
            return await("SIP/2.0");
        }

        /** REGISTER, answering the digest challenge; true when the switch answers 200. */
        public boolean register() throws Exception {
            String contact = "Contact: <sip:" + user + "@127.0.0.1:" + socket.getLocalPort() + ">\r\nExpires: 3600\r\n";
            String r = request("REGISTER", user, contact, null, "");
            String challenge = new Sip(r).header("WWW-Authenticate");
            String nonce = param(challenge, "nonce"), uri = "sip:" + domain;
            String response = md5(md5(user + ":" + REALM + ":" + password) + ":" + nonce + ":" + md5("REGISTER:" + uri));
            r = request("REGISTER", user, contact + "Authorization: Digest username=\"" + user + "\", realm=\"" + REALM
                    + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\"\r\n", null, "");
            return r != null && r.startsWith("SIP/2.0 200");
        }

        /** RTP that arrived at this party; each packet is echoed back to its sender. */
        public final List<byte[]> rtpReceived = new CopyOnWriteArrayList<>();
        public final DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        private String dialog;

        private void echo() {
            byte[] buf = new byte[2048];
            while (running) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    rtp.receive(p);
                    rtpReceived.add(java.util.Arrays.copyOf(p.getData(), p.getLength()));
                    rtp.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                } catch (Exception e) {
                    if (running) e.printStackTrace();
                }
            }
        }

        private String sdp() {
            return "v=0\r\no=" + user + " 1 1 IN IP4 127.0.0.1\r\ns=call\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio "
                    + rtp.getLocalPort() + " RTP/AVP 0 101\r\na=rtpmap:101 telephone-event/8000\r\n";
        }

        private void sendText(String text) throws Exception {
            byte[] b = text.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(b, b.length, server));
        }

        /** Waits for an INVITE, answers 180 then 200 with its SDP; returns the INVITE. */
        public String answer() throws Exception {
            String invite = await("INVITE");
            if (invite == null) return null;
            Sip req = new Sip(invite);
            // a video offer gets H.264 on the same echoing socket
            String sdp = sdp() + (invite.contains("m=video ") ? "m=video " + rtp.getLocalPort() + " RTP/AVP 99\r\na=rtpmap:99 H264/90000\r\n" : "");
            sendText(req.response(180, "Ringing", ""));
            sendText(req.response(200, "OK", "Content-Type: application/sdp\r\n").replace("Content-Length: 0\r\n\r\n",
                    "Content-Length: " + sdp.length() + "\r\n\r\n" + sdp));
            dialog = invite;
            return invite;
        }

        /** INVITE to the given user with this party's SDP; the answers arrive in received. */
        public void call(String to) throws Exception {
            invite(to, sdp());
        }

        /** INVITE with the given SDP (a file INVITE carries a=file-selector). */
        public void invite(String to, String sdp) throws Exception {
            dialog = "INVITE sip:" + to + "@" + domain + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort()
                    + ";branch=z9hG4bKi" + cseq + "\r\nMax-Forwards: 70\r\nFrom: <sip:" + user + "@" + domain + ">;tag=p" + user
                    + "\r\nTo: <sip:" + to + "@" + domain + ">\r\nCall-ID: call" + user + cseq + "\r\nCSeq: " + cseq++
                    + " INVITE\r\nContent-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
            sendText(dialog);
        }

        /** ACK or BYE in the last call's dialog. */
        public void inDialog(String method) throws Exception {
            Sip d = new Sip(dialog);
            boolean own = d.header("From").contains("sip:" + user + "@");
            sendText(method + " sip:x@" + domain + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + ";branch=z9hG4bKd"
                    + cseq + "\r\nFrom: " + (own ? d.header("From") : d.header("To")) + "\r\nTo: " + (own ? d.header("To") : d.header("From"))
                    + "\r\nCall-ID: " + d.header("Call-ID") + "\r\nCSeq: " + cseq++ + " " + method + "\r\nContent-Length: 0\r\n\r\n");
        }

        /** PUBLISH of status (online, away, busy, offline) and note, as the app writes it. */
        public String publish(String status, String note) throws Exception {
            return request("PUBLISH", user, "Event: presence\r\nExpires: 3600\r\n", "application/pidf+xml",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"sip:"
                            + user + "@" + domain + "\"><tuple id=\"" + user + "\"><status><basic>"
                            + ("offline".equals(status) ? "closed" : "open") + "</basic><im:im>" + status
                            + "</im:im></status><note>" + note + "</note></tuple></presence>\r\n");
        }

        public String subscribe(String number) throws Exception {
            return request("SUBSCRIBE", user, "Event: presence\r\nExpires: 3600\r\nX-iTelSwitchPlusAdditionalToList: <" + number + ">;\r\n", null, "");
        }

        public String message(String to, String text) throws Exception {
            return request("MESSAGE", to, "", "text/plain", text);
        }

        /** A chat notice as the app sends it: kind TYPING, SEEN or DELIVERED, body the message's call id. */
        public String notice(String to, String kind, String body) throws Exception {
            return request("MESSAGE", to, "X-Msg-Type: " + kind + "\r\n", "text/plain", body);
        }

        @Override
        public void close() {
            running = false;
            socket.close();
            rtp.close();
        }
    }
}
