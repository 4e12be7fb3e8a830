/*
 * Shared, synchronized map from a buddy name or group id to the running retry thread.
 */
package app.e2e;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PendingRequests {
	public static Map<String, Thread> pendingThreads = Collections.synchronizedMap(new HashMap<String, Thread>());
	public static String ownerNonce;
	
	public static String ownerUserName;
	public static String ownerGroupId;
}
