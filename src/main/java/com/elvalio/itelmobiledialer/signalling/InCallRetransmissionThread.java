/*
 * Keeps at most one pending message per State and resends each to the provider's server address
 * roughly once a second, until cancel() removes it or it has gone out five times. send() starts
 * the thread on first use and wakes it at once. All three methods share the object's monitor, and
 * wait() in run releases it so send and cancel can get in between rounds.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Sends an in-call request (INFO, REFER) to the switch and again every second until its answer
 * comes (cancel), at most five times.
 */
public final class InCallRetransmissionThread extends Thread {

    public enum State {INFO, REFER}

    public final SIPProvider provider;
    private final Map<State, ByteArray> pending = new EnumMap<>(State.class);
    private final Map<State, Integer> tries = new EnumMap<>(State.class);

    public InCallRetransmissionThread(SIPProvider provider) {
        super("InCallRetransmission");
        this.provider = provider;
        setDaemon(true);
    }

    public synchronized void send(ByteArray message, State state) {
        pending.put(state, message);
        tries.put(state, 0);
        if (getState() == Thread.State.NEW) start();
        notifyAll();
    }

    public synchronized void cancel(State state) {
        pending.remove(state);
    }

    @Override
    public synchronized void run() {
        try {
            while (!isInterrupted()) {
                for (Iterator<Map.Entry<State, ByteArray>> i = pending.entrySet().iterator(); i.hasNext(); ) {
                    Map.Entry<State, ByteArray> e = i.next();
                    // merge raises the count before the check: counts 1 to 5 send, and the sixth
                    // round drops the entry; send() resets the count to 0 for a new message.
                    if (tries.merge(e.getKey(), 1, Integer::sum) > 5) i.remove();
                    else provider.sendPacket(e.getValue(), provider.serverAddress);
                }
                wait(1000);
            }
        } catch (InterruptedException ignored) {
        }
    }
}
