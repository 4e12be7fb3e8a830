// Plain stand-in for org.webrtc (the served AAR's native libraries do not load on the JVM): only the members the app calls.
package org.webrtc;

/** Keeps the tones it is asked to play, as the real sender queues them. */
public class DtmfSender {
    private String tones = "";

    public boolean insertDtmf(String tones, int duration, int interToneGap) {
        this.tones += tones;
        return true;
    }

    public String tones() {
        return tones;
    }
}
