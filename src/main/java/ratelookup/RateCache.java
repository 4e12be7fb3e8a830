package ratelookup;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Rates already fetched, by country dialing code, and the codes being fetched. */
public final class RateCache {
    public static final Map<String, String> cachedRates = new ConcurrentHashMap<>();
    public static final Set<String> pendingCodes = ConcurrentHashMap.newKeySet();
}
