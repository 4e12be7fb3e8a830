package testing;

import com.elvalio.itelmobiledialer.testunit.TestType;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the loader events of the lists, so a test can tell that a list was loaded.
 */
public final class TestEventTracker {
    public static final ConcurrentHashMap<TestType, Integer> counts = new ConcurrentHashMap<>();

    public static void track(TestType type) {
        counts.merge(type, 1, Integer::sum);
    }
}
