package app.e2e;

import java.util.HashMap;

public final class PendingRequests {
	public static HashMap<String, Thread> pendingThreads = new HashMap<String, Thread>();
	public static String ownerNonce;
	
	public static String ownerUserName;
	public static String ownerGroupId;
}
