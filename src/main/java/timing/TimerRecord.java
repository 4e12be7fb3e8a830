/*
 * Keeps one stage's timer: the TimerType measured, a mutable Timing holding start and end times,
 * and a finished flag. Callers set every field directly.
 */
package timing;

import com.elvalio.itelmobiledialer.testunit.TimerType;

/** One stage's start and end times. */
public final class TimerRecord {
    public static final class Timing {
        public long startTime, endTime;
    }

    public final TimerType type;
    public final Timing timing = new Timing();
    public boolean finished;

    public TimerRecord(TimerType type) {
        this.type = type;
    }
}
