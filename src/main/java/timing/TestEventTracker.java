package timing;

import com.elvalio.itelmobiledialer.testunit.TimerType;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Timers of the chat window's stages, so a test can tell how long a stage took and whether it runs.
 */
public final class TestEventTracker {
    public static final class Registry {
        public static final Map<TimerType, TimerRecord> timers = new ConcurrentHashMap<>();
        public static final Set<TimerType> active = ConcurrentHashMap.newKeySet();

        public static void setActive(TimerType type, boolean isActive) {
            if (isActive) active.add(type);
            else active.remove(type);
        }
    }
}
