package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the HTTP API at DialerService.baseUrl (an outside server) on 127.0.0.1:
 * com.sun.net.httpserver with one handler per path ({@link #handlers}, path without the leading
 * slash). It keeps a user table and hands out nonces; a request's password is
 * md5hex(nonce + user + password), as the client computes it ({@link #checkPassword}).
 * api/addFundAPI.jsp: billing is a plain stand-in that answers unpaid: a voucher or card recharge
 * is refused (119) unless its card number is in {@link #paidCards}; a paid one is recorded, and
 * type=rechargeHistory lists the recharges recorded for the user.
 * profilePictureHandler.do (multipart, or a form from FileApi): getNonce (status 111/112 when the sent picture hash
 * matches the stored one or not, else 110), uploadImage, downloadImage (the stored picture's bytes,
 * else 115), getProfileInfo, and getNonce with updateData=1 (stores the profile fields, answers 110)
 * or updateProfile (the same, answers 0; ProfileApi).
 * UploadDownloadFile.do (multipart): getNonce (the plain password), upload (stores newFile, answers
 * its server name), download (the stored file with Content-Disposition). Login errors: 109 unknown
 * user, 106 unknown nonce, 108 wrong password.
 * api/checkRate.jsp: prices from {@link #rates} (see {@link #checkRate}).
 * api/salamAPI.jsp requesttype=2 (GET, empty nonce, password md5hex(user+password)): the lowest rate
 * of a prefix as "errorCode=0;prefix;rate", errorCode=5903 when the table has none.
 * api/gsmCallForwardingAPI.jsp and api/pinPermanentDeleteAPI.jsp (multipart, RequestManager): getNonce,
 * then the request; the answer is errorCode=0 or the login error. Forwarding requesttype 1/0 sets
 * {@link #forwarding}; requesttype 4 is a GET with an empty nonce and password md5hex(user+password)
 * whose fields are stored in {@link #profiles}. The delete removes the user.
 * Run: java stubs.HttpApiServer [port] [user:password ...]
 */
public final class HttpApiServer implements Closeable {
    public final HttpServer server;
    public final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** every request that arrived: path, then its parameters */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Set<String> paidCards = ConcurrentHashMap.newKeySet();
    /** user -> recorded recharges, "dd-MM-yyyy HH:mm:ss,description,amount,txnId,method" */
    public final Map<String, List<String>> recharges = new ConcurrentHashMap<>();
    /** user -> stored profile picture, its hash, its profile fields; server file name -> file */
    public final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    public final Map<String, String> pictureHashes = new ConcurrentHashMap<>();
    public final Map<String, Map<String, String>> profiles = new ConcurrentHashMap<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Map<String, Boolean> forwarding = new ConcurrentHashMap<>();
    /** the rate table: "country,prefix,type" -> dollars per minute */
    public final Map<String, String> rates = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Random random = new Random();

    public HttpApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
        // the payment page that WebViewActivity opens at the base URL: a plain stand-in, nothing is paid
        handlers.put("", ex -> reply(ex, 200, "<html><body>Payment is not available.</body></html>"));
        handlers.put("api/addFundAPI.jsp", ex -> {
            try {
                addFund(ex);
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        handlers.put("profilePictureHandler.do", this::profilePicture);
        handlers.put("UploadDownloadFile.do", this::uploadDownload);
        handlers.put("api/gsmCallForwardingAPI.jsp", this::gsmCallForwarding);
        handlers.put("api/pinPermanentDeleteAPI.jsp", this::permanentDelete);
        handlers.put("api/checkRate.jsp", this::checkRate);
        handlers.put("api/salamAPI.jsp", this::salamApi);
        // the help page that SupportActivity opens (its help_url setting)
        handlers.put("help.html", ex -> reply(ex, 200, "<html><body><h1>Help</h1><p>Dial a number and press call.</p></body></html>"));
    }

    public static void main(String[] args) throws Exception {
        HttpApiServer server = new HttpApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        for (int i = 1; i < args.length; i++) {
            String[] up = args[i].split(":", 2);
            server.passwords.put(up[0], up[1]);
        }
        System.out.println("HTTP API stand-in on " + server.baseUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for DialerService.baseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        HttpHandler handler = handlers.get(ex.getRequestURI().getPath().replaceFirst("^/+", ""));
        if (handler == null) {
            reply(ex, 404, "");
            return;
        }
        try {
            handler.handle(ex);
        } catch (Exception e) {
            reply(ex, 500, String.valueOf(e));
        }
    }

    /** The query and form parameters of a request (reads the body); logs the request. */
    public Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String s : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            String[] kv = s.split("=", 2);
            if (kv.length == 2) p.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        requests.add(ex.getRequestURI().getPath() + " " + p);
        return p;
    }

    public static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    public String newNonce() {
        String nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        nonces.add(nonce);
        return nonce;
    }

    /** True when the nonce was handed out (it is used up) and hash = md5hex(nonce+user+password). */
    public boolean checkPassword(String user, String nonce, String hash) throws Exception {
        String password = passwords.get(user);
        return password != null && nonce != null && nonces.remove(nonce) && md5(nonce + user + password).equals(hash);
    }

    public static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    private void addFund(HttpExchange ex) throws Exception {
        Map<String, String> p = params(ex);
        String user = p.get("user"), nonce = p.get("nonce");
        String answer;
        if (!passwords.containsKey(user)) {
            answer = "returnCode=109";
        } else if (nonce == null || !nonces.contains(nonce)) {
            answer = "returnCode=110,nonce=" + newNonce();
        } else if (!checkPassword(user, nonce, p.get("password"))) {
            answer = "returnCode=108";
        } else if ("rechargeHistory".equals(p.get("type"))) {
            List<String> rows = recharges.getOrDefault(user, new ArrayList<>());
            answer = "returnCode=122<br>" + rows.size() + (rows.isEmpty() ? "" : "<br>" + String.join("<br>", rows));
        } else if ("recharge".equals(p.get("type")) && paidCards.remove(String.valueOf(p.get("cardNo")))) {
            recharges.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>()).add(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
                    .format(new Date()) + ",Voucher " + p.get("cardSerial") + ",1," + p.get("txnID") + ",Card");
            answer = "returnCode=0";
        } else if ("recharge".equals(p.get("type"))) {
            answer = "returnCode=119,message=error.CardRecharge.invalidSerialCardNo";
        } else {
            answer = "returnCode=105";
        }
        reply(ex, 200, answer);
    }

    /** 0 when the login of a request is right, else 109, 106 or 108. */
    public int login(String user, String nonce, String hash) throws IOException {
        if (user == null || !passwords.containsKey(user)) return 109;
        if (nonce == null || !nonces.contains(nonce)) return 106;
        try {
            return checkPassword(user, nonce, hash) ? 0 : 108;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The text fields of a multipart/form-data request; its file parts go into files. */
    public Map<String, String> multipart(HttpExchange ex, Map<String, byte[]> fileParts) throws IOException {
        Map<String, String> p = new HashMap<>();
        String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String all = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1); // a char per byte
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String head = part.substring(0, end);
            String name = head.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            byte[] content = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) {
                fileParts.put(name, content);
                p.put(name + ".filename", head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
            } else p.put(name, new String(content, StandardCharsets.UTF_8));
        }
        requests.add(ex.getRequestURI().getPath() + " " + p);
        return p;
    }

    public static void replyFile(HttpExchange ex, String name, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private void profilePicture(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type"); // FileApi's nonce and download are forms
        Map<String, String> p = contentType != null && contentType.startsWith("multipart") ? multipart(ex, parts) : params(ex);
        String user = p.get("username"), type = p.get("requesttype");
        if ("getNonce".equals(type) && p.get("updateData") == null) {
            String hash = p.get("hash");
            int status = hash == null ? 110 : hash.equals(pictureHashes.get(user)) ? 111 : 112;
            reply(ex, 200, passwords.containsKey(user) ? "status=" + status + ",nonce=" + newNonce() : "status=109");
            return;
        }
        int status = login(user, p.get("nonce"), p.get("password"));
        byte[] picture = pictures.get(p.getOrDefault("targetUsername", user));
        Map<String, String> profile = profiles.computeIfAbsent(user, k -> new ConcurrentHashMap<>());
        if (status != 0) {
            reply(ex, 200, "status=" + status);
        } else if ("getNonce".equals(type) || "updateProfile".equals(type)) {
            for (String k : new String[]{"name", "emailID", "nationality", "dateOfBirth"}) {
                if (p.get(k) != null) profile.put(k, p.get(k));
            }
            reply(ex, 200, "getNonce".equals(type) ? "status=110,nonce=" + newNonce() : "status=0");
        } else if ("uploadImage".equals(type) && (parts.containsKey("imageFile") || p.get("hash").equals(pictureHashes.get(user)))) {
            if (parts.containsKey("imageFile")) pictures.put(user, parts.get("imageFile"));
            if (p.get("hash") != null) pictureHashes.put(user, p.get("hash"));
            else pictureHashes.remove(user); // ProfileApi sends no hash
            reply(ex, 200, "status=0");
        } else if ("downloadImage".equals(type)) {
            if (picture == null) reply(ex, 200, "status=115");
            else replyFile(ex, "picture.jpg", picture);
        } else if ("getProfileInfo".equals(type)) {
            reply(ex, 200, "status=0,name=" + profile.get("name") + "<br>emailID=" + profile.get("emailID")
                    + "<br>nationality=" + profile.get("nationality") + "<br>dateOfBirth=" + profile.get("dateOfBirth"));
        } else {
            reply(ex, 200, "status=113");
        }
    }

    private void uploadDownload(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> p = multipart(ex, parts);
        if ("getNonce".equals(p.get("requesttype"))) { // this step sends the plain password
            String password = passwords.get(p.get("username"));
            reply(ex, 200, password == null ? "status=109" : !password.equals(p.get("password")) ? "status=108"
                    : "status=110,nonce=" + newNonce());
            return;
        }
        int status = login(p.get("user"), p.get("nonce"), p.get("password"));
        byte[] file = files.get(String.valueOf(p.get("filename")));
        if (status != 0) {
            reply(ex, 200, "status=" + status);
        } else if ("upload".equals(p.get("requestType")) && parts.containsKey("newFile")) {
            String sent = String.valueOf(p.get("newFile.filename")); // the server name keeps the extension
            String name = System.currentTimeMillis() + "_" + files.size() + sent.substring(sent.lastIndexOf('.') < 0 ? sent.length() : sent.lastIndexOf('.'));
            files.put(name, parts.get("newFile"));
            reply(ex, 200, "status=0,fileName=" + name);
        } else if ("download".equals(p.get("requestType")) && file != null) {
            replyFile(ex, p.get("filename"), file);
        } else {
            reply(ex, 200, "status=113");
        }
    }

    /** The login of RequestManager's two steps: a nonce for getNonce (null returned), else the login status. */
    private Integer requestLogin(HttpExchange ex, Map<String, String> p) throws IOException {
        if ("getNonce".equals(p.get("requesttype"))) {
            reply(ex, 200, passwords.containsKey(p.get("username")) ? "status=110,nonce=" + newNonce() : "status=109");
            return null;
        }
        return login(p.get("username"), p.get("nonce"), p.get("password"));
    }

    /**
     * api/checkRate.jsp: with dialedNumber, the lowest rate of the longest matching prefix as plain
     * text ("" when no prefix matches); with country, that country's rows as "prefix,type,rate</br>".
     */
    private void checkRate(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String number = p.getOrDefault("dialedNumber", ""), country = p.get("country");
        StringBuilder list = new StringBuilder();
        String bestPrefix = "", best = "";
        for (Map.Entry<String, String> e : rates.entrySet()) {
            String[] row = e.getKey().split(",");
            if (row[0].equals(country)) list.append(row[1]).append(',').append(row[2]).append(',').append(e.getValue()).append("</br>");
            if (number.startsWith(row[1]) && (row[1].length() > bestPrefix.length()
                    || row[1].equals(bestPrefix) && Double.parseDouble(e.getValue()) < Double.parseDouble(best))) {
                bestPrefix = row[1];
                best = e.getValue();
            }
        }
        reply(ex, 200, country != null ? list.toString() : best);
    }

    private void salamApi(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String user = p.get("user"), password = passwords.get(String.valueOf(user)), prefix = p.get("prefix"), best = null;
        try {
            if (password == null || !md5(user + password).equals(p.get("password")) || !"2".equals(p.get("requesttype"))) {
                reply(ex, 200, "errorCode=108");
                return;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        for (Map.Entry<String, String> e : rates.entrySet()) {
            if (e.getKey().split(",")[1].equals(prefix) && (best == null || Double.parseDouble(e.getValue()) < Double.parseDouble(best))) best = e.getValue();
        }
        reply(ex, 200, best == null ? "errorCode=5903" : "errorCode=0;" + prefix + ";" + best);
    }

    private void gsmCallForwarding(HttpExchange ex) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> p = contentType != null && contentType.startsWith("multipart") ? multipart(ex, new HashMap<>()) : params(ex);
        if ("4".equals(p.get("requesttype"))) {
            String user = p.get("user"), password = passwords.get(String.valueOf(user));
            try {
                if (password == null || !md5(user + password).equals(p.get("password"))) {
                    reply(ex, 200, "errorCode=108");
                    return;
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
            Map<String, String> profile = profiles.computeIfAbsent(user, k -> new ConcurrentHashMap<>());
            for (String k : new String[]{"nickname", "virtualNumber", "email"}) {
                if (p.get(k) != null) profile.put(k, p.get(k));
            }
            reply(ex, 200, "errorCode=0");
            return;
        }
        Integer status = requestLogin(ex, p);
        if (status == null) return;
        if (status == 0) forwarding.put(p.get("username"), "1".equals(p.get("requesttype")));
        reply(ex, 200, "errorCode=" + status);
    }

    /** Multipart (RequestManager) or a form (AuthManager: a refused login gets a fresh nonce to retry with). */
    private void permanentDelete(HttpExchange ex) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> p = contentType != null && contentType.startsWith("multipart") ? multipart(ex, new HashMap<>()) : params(ex);
        Integer status = requestLogin(ex, p);
        if (status == null) return;
        if (status == 0) passwords.remove(p.get("username"));
        reply(ex, 200, "errorCode=" + status + (status == 106 || status == 108 ? ",nonce=" + newNonce() : ""));
    }
}
