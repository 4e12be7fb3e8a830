package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain stand-in for the outside sign-in/SMS-code service of sign-up (SignupActivity), on
 * 127.0.0.1: GET ?requesttype=sendPin&number=N issues a 6-digit code for the number (the "SMS";
 * {@link #codes} shows it) and answers status=0; ?requesttype=verifyPin&number=N&pin=P answers
 * status=0 when P is the code issued for N, else status=114 (113 for a missing parameter).
 * Run: java stubs.SigninServer [port]
 */
public final class SigninServer implements Closeable {
    public final HttpServer server;
    /** number -> the code sent to it */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Random random = new Random();

    public SigninServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        SigninServer server = new SigninServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("Sign-in stand-in on " + server.url());
    }

    /** The value for the setting "signup_server_url". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/signup";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String s : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = s.split("=", 2);
            if (kv.length == 2) p.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        String number = p.get("number"), answer = "status=113";
        if (number != null && "sendPin".equals(p.get("requesttype"))) {
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(number, code);
            System.out.println("SMS to " + number + ": your code is " + code);
            answer = "status=0";
        } else if (number != null && p.get("pin") != null && "verifyPin".equals(p.get("requesttype"))) {
            answer = p.get("pin").equals(codes.get(number)) ? "status=0" : "status=114";
        }
        byte[] b = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
