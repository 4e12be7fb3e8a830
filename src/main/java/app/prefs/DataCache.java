/*
 * Process-wide static maps and a set that any code can share; nothing here fills, clears or locks
 * them.
 */
package app.prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class DataCache {

    /**
     * Marking the field volatile only makes a reassigned map visible across threads; the HashMap
     * contents are not synchronized, so concurrent writers need outside locking.
     */
    public static volatile HashMap<String, ArrayList<String>> multiValues
            = new HashMap<String, ArrayList<String>>();
    public static volatile HashMap<String, String> nameMap
            = new HashMap<String, String>();
    public static volatile HashMap<String, String> codeMap
            = new HashMap<String, String>();
    public static volatile HashMap<String, String> valueMap
            = new HashMap<String, String>();
    public static volatile HashMap<String, String> labelMap
            = new HashMap<String, String>();
    public static volatile HashMap<String, Integer> countMap
            = new HashMap<String, Integer>();
    public static volatile HashSet<String> keySet
            = new HashSet<String>();
}
