/*
 * Runs a once-per-second loop that sends SIP REGISTER, presence PUBLISH and keep-alive messages
 * through a SIPProvider. It registers every third tick while registration is incomplete and every
 * thirtieth tick once registered. Other threads steer it through resetDelay, which clears the
 * start delay and interrupts a sleep, and through resumeRegistration, which wakes a paused loop.
 * The loop pauses itself when the stored username or password is empty. The static threadCount
 * lets an older instance notice that a newer one exists and exit.
 */
package app.sip;

import app.location.LocationRequestRunnable;
import app.messaging.LocationUpdateCallback;
import app.prefs.UserPrefs;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.Objects;

import timber.log.Timber;

public final class RegistrationThread extends Thread {
    /**
     * Shared by all instances and raised by each constructor; a thread whose threadNumber is below
     * it leaves its loop.
     */
    public static int threadCount = 0;
    public SIPProvider provider;
    public volatile boolean running;
    public volatile boolean started;
    public volatile boolean paused;
    public int delayMillis;
    public long lastRegisterTime;
    public int attempts;
    public int threadNumber;
    public RegistrationThread(SIPProvider sipProvider, String name) {
        super("SIPRegistration_" + name + "_" + ++threadCount);

        running = false;
        started = false;
        paused = true;
        delayMillis = 0;
        // attempts is still 0 here, so the first one-second spacing check in run passes at once.
        lastRegisterTime = (long) attempts;
        provider = sipProvider;
        threadNumber = threadCount;
    }

    public static int expires;

    public final void resetDelay() {
        delayMillis = 0;
        // The interrupt ends a pending sleep or wait; run catches it and loops again, now with no
        // delay.
        if (running) {
            interrupt();
        }
    }

    public final void resumeRegistration() {
        Timber.v("Resuming registration");
        // paused is cleared before notify, so a loop that rechecks the flag inside the monitor
        // does not wait again.
        paused = false;
        synchronized (this) {
            notify();
        }
    }

    public final void run() {
        started = true;
        running = true;
        paused = false;
        expires = 60;
        while (running) {
            if (delayMillis > 0) {
                try {
                    sleep((long) this.delayMillis);
                    this.delayMillis = 0;
                } catch (InterruptedException ignored) {
                    continue;
                }
            }

            if (paused) {
                Timber.d("pausing registration");
                synchronized (this) {
                    try {
                        if (paused) {
                            wait();
                        }
                    } catch (InterruptedException interruptedexception) {
                        interruptedexception.printStackTrace();
                    }
                }
            }

            // A newer registration thread has been created, so this one stops
            if (!running || threadNumber < threadCount) {
                break;
            }

            try {
                attempts++;
                // Keeps at least one second between the end of one tick and the next send attempt.
                while (System.currentTimeMillis() - lastRegisterTime < 1000L) {
                    long waitTime = 1000L - (System.currentTimeMillis() - lastRegisterTime);
                    Thread.sleep(waitTime);
                }

                if (UserPrefs.getUsername().length() <= 0 || UserPrefs.getPassword().length() <= 0) {
                    Timber.v("Pausing registration");
                    paused = true;
                } else {
                    Objects.requireNonNull(provider.dialerService);
                    // && binds tighter than ||. With attempts rising once a second, a registered
                    // client re-registers at 30 and the counter restarts. At 3, 6, 9 and so on it
                    // registers if a registration is pending, if it is unregistered, or if IM is
                    // enabled but not IM-registered.
                    if (attempts >= 30 && SIPProvider.registered || (
                            attempts % 3 == 0 && (provider.pendingRegistrations > 0 || !SIPProvider.registered || SIPProvider.getConfig().IM && !SIPProvider.imRegistered))) {
                        Objects.requireNonNull(provider.dialerService);
                        provider.sendRegister(expires);

                        if (SIPProvider.getConfig().IM) {
                            DialerService dialerservice = provider.dialerService;
                            Objects.requireNonNull(dialerservice);
                            LocationUpdateCallback updatecallback = new LocationUpdateCallback(dialerservice);

                            if (dialerservice.handler != null) {
                                dialerservice.handler.post(new LocationRequestRunnable(dialerservice, updatecallback, 1));
                            }

                            if (provider.dialerService.isDialerOpen()) {
                                provider.sendPublish(UserPrefs.getPresenceStatus(), UserPrefs.getPresenceNote());
                            } else {
                                provider.sendPublish("offline", UserPrefs.getPresenceNote());
                            }
                        }

                        if (attempts >= 30) {
                            attempts = 0;
                        }
                    } else if (SIPProvider.registered && SIPProvider.getConfig().enableSocialBypass == 1) {
                        provider.sendKeepAlive();
                    }
                }

                lastRegisterTime = System.currentTimeMillis();
                Thread.sleep(1000L);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
