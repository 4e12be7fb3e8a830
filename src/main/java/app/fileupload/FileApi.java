/*
 * Holds the static state shared by the upload and download runnables: the server base URL and
 * credentials, the current nonce, the queues between the upload runnable and the worker threads,
 * and two groups of concurrency tools. UploadLock lets uploads through one at a time, using a
 * lock, a condition and an isUploading flag. DownloadPool runs downloads on five threads and
 * records which files are in flight. The helper methods build MD5 credential hashes of a prefix or
 * nonce followed by username and password.
 */
package app.fileupload;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class FileApi {
    public static String baseUrl;
    public static String username;
    public static String password;
    /**
     * The fields are volatile, so a thread that reads them sees the queue object that another
     * thread assigned.
     */
    public static volatile ArrayBlockingQueue<UploadRequest> requestQueue;
    public static volatile ArrayBlockingQueue<UploadRequest> compressQueue;
    public static volatile String nonce = "";
    public static ImageCompressorThread uploadThread;
    public static ImageCompressor imageCompressor;
    public static boolean ready;
    public static boolean debugLogging = true;

    public static final class UploadLock {
        public static final ReentrantLock lock = new ReentrantLock();
        public static final Condition uploadDone = lock.newCondition();
        /**
         * UploadRequestRunnable waits on uploadDone while this flag is true and sets it to true
         * before queueing its request. A second upload therefore waits until the flag is cleared
         * and the condition is signalled.
         */
        public static volatile boolean isUploading = false;
        public static ExecutorService executor = Executors.newSingleThreadExecutor();
        public static Handler handler = new Handler(Looper.getMainLooper());
    }

    public static final class DownloadPool {
        public static ExecutorService executor = Executors.newFixedThreadPool(5);
        public static Handler handler = new Handler(Looper.getMainLooper());
        /**
         * A copy-on-write list used as a set of in-flight download targets: addIfAbsent rejects a
         * second request for an equal File.
         */
        public static final CopyOnWriteArrayList<File> activeFiles = new CopyOnWriteArrayList<>();
    }

    /**
     * Returns the 32-character lowercase hex MD5 of prefix + username + password, or "" if hashing
     * fails. Each byte prints as a zero-padded pair, so 0x0A becomes "0a".
     */
    public static String md5Hash(String prefix) {
        String combined = prefix + username + password;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(combined.getBytes("UTF-8"));
            byte[] digest = messageDigest.digest();
            StringBuilder hex = new StringBuilder();

            for (byte b : digest) {
                hex.append(Integer.toString((b & 0xff) + 256, 16).substring(1));
            }

            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static Map<String, String> buildNonceRequest() {
        HashMap<String, String> params = new HashMap<>();
        params.put("requesttype", "getNonce");
        params.put("user", username);
        params.put("username", username);
        return params;
    }

    /**
     * Writes into the given map, which must be mutable. Unlike AuthManager.addCredentials, it sets
     * no "pass" key.
     */
    public static void addAuthParams(Map params) {
        params.put("user", username);
        params.put("username", username);
        params.put("nonce", nonce);
        String combined = nonce + username + password;
        String hash;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(combined.getBytes("UTF-8"));
            byte[] digest = messageDigest.digest();
            StringBuilder hex = new StringBuilder();

            for (byte b : digest) {
                hex.append(Integer.toString((b & 0xff) + 256, 16).substring(1));
            }

            hash = hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            hash = "";
        }

        params.put("password", hash);
    }
}
