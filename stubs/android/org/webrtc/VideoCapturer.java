// Plain stand-in for org.webrtc (the served AAR's native libraries do not load on the JVM): only the members the app calls.
package org.webrtc;

public interface VideoCapturer {
    void stopCapture() throws InterruptedException;

    void dispose();
}
