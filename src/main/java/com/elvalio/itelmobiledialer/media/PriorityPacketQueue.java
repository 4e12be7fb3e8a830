package com.elvalio.itelmobiledialer.media;

import java.util.ArrayDeque;
import java.util.PriorityQueue;

import audio.RtpPacket;

/** The jitter buffer: received packets in sequence order, duplicates dropped, at most slots kept. */
public final class PriorityPacketQueue {
    private final PriorityQueue<RtpPacket> queue = new PriorityQueue<>((a, b) -> Integer.compare(a.sequence, b.sequence));
    private final ArrayDeque<Integer> recent = new ArrayDeque<>();
    private final int slots;
    private final int waitMs;

    public PriorityPacketQueue(int slots, int maxBytes, int preferredDepth, int waitMs) {
        this.slots = slots;
        this.waitMs = waitMs;
    }

    /** False when the sequence number came among the recent packets already. */
    public synchronized boolean isUniqueSequence(int sequence) {
        if (recent.contains(sequence)) return false;
        recent.addLast(sequence);
        if (recent.size() > 4 * slots) recent.removeFirst();
        return true;
    }

    public synchronized void enqueue(RtpPacket packet) {
        queue.add(packet);
        while (queue.size() > slots) queue.poll();
        notifyAll();
    }

    /** The next packet in sequence order, or null when none came within the wait. */
    public synchronized RtpPacket dequeue() throws InterruptedException {
        if (queue.isEmpty()) wait(waitMs);
        return queue.poll();
    }

    public synchronized void reset() {
        queue.clear();
        recent.clear();
    }
}
