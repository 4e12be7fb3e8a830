/*
 * Starts end-to-end key fetches for a buddy or a group. requestBuddyPublicKey and
 * requestGroupPublicKey check the local database and, when keys are missing, send a local
 * broadcast. The receiver turns each broadcast into a background thread that sends a nonce request
 * through the SIP provider. That thread also records a PendingFetch in
 * ResponseParser.pendingFetches and starts a retry thread stored in
 * PendingRequests.pendingThreads, which ResponseParser interrupts once keys arrive.
 */
package app.e2e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import timber.log.Timber;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import broadcast.LocalBroadcaster;
import intents.IntentFactory;
import messaging.MessageDatabase;

import java.net.DatagramPacket;

public final class E2EKeyRequests {
	/**
	 * Network work is handed to a new thread for each intent so that onReceive does not block; any
	 * action other than the two checked here is ignored.
	 */
	public static BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("get_public_key_for_buddy".equals(intent.getAction())) {
                String buddyName = intent.getStringExtra("user_name_of_buddy");
                new Thread(new BuddyNonceRequestTask(buddyName)).start();
            } else if ("get_public_key_for_group".equals(intent.getAction())) {
                String groupId = intent.getStringExtra("group_id");
                new Thread(new GroupNonceRequestTask(groupId)).start();
            }
        }
    };
	
    public static final class BuddyNonceRequestTask implements Runnable {
    	public String buddyName;
    	
    	public BuddyNonceRequestTask(String name) {
			this.buddyName = name;
		}
    	
    	@Override
    	public final void run() {
    		String name = buddyName;
    	    // With e2eSupport at 0 nothing is sent and no retry is registered.
    	    if (SIPProvider.getConfig().e2eSupport == 0) {
                return;
            }
    	    try {
    	        Timber.d("sendE2ENonceRequestForBuddy: " + name);
    	        // The packet is 12 fixed bytes plus both names, so names totalling more than 988
    	        // bytes make the builder throw, and the catch below swallows that.
    	        byte[] bufData = new byte[1000];
    	        int length = PacketBuilder.buildBuddyNonceRequest(bufData, name);
    	        DatagramPacket packet = new DatagramPacket(bufData, length);
    	        packet.setSocketAddress(PacketBuilder.provider.serverAddress);
    	        PacketBuilder.provider.sendPacket(packet);
    	        PendingFetch pendingFetch = new PendingFetch(name, null);
    	        // An existing PendingFetch for this name is kept, but the retry thread below is
    	        // always new and replaces any thread already stored under the same name.
    	        if (!ResponseParser.pendingFetches.containsKey(name)) {
                    ResponseParser.pendingFetches.put(name, pendingFetch);
                }
    	        Thread subscriberFetchRunnable = new Thread(pendingFetch.new SubscriberFetchTask());
    	        
                PendingRequests.pendingThreads.put(name, subscriberFetchRunnable);
    	        subscriberFetchRunnable.start();
    	    } catch (Exception e) {
    	        e.printStackTrace();
    	    }
    	}
    }
    
    public static final class GroupNonceRequestTask implements Runnable {
    	public String groupId;
    	
    	public GroupNonceRequestTask(String id) {
			this.groupId = id;
		}
    	
    	@Override
    	public final void run() {
    		String id = groupId;
    	    if (SIPProvider.getConfig().e2eSupport == 0) {
                return;
            }
    	    try {
    	        Timber.d("sendE2ENonceRequestForGroup: " + id);
    	        byte[] bufData = new byte[1000];
    	        int length = PacketBuilder.buildGroupNonceRequest(bufData, id);
    	        DatagramPacket packet = new DatagramPacket(bufData, length);
    	        packet.setSocketAddress(PacketBuilder.provider.serverAddress);
    	        PacketBuilder.provider.sendPacket(packet);
    	        // Mirrors the buddy task: the PendingFetch carries only the group id, and the
    	        // group id keys both shared maps.
    	        PendingFetch pendingFetch = new PendingFetch(null, id);
    	        if (!ResponseParser.pendingFetches.containsKey(id)) {
                    ResponseParser.pendingFetches.put(id, pendingFetch);
                }
    	        Thread groupFetchRunnable = new Thread(pendingFetch.new GroupFetchTask());
    	        
                PendingRequests.pendingThreads.put(id, groupFetchRunnable);
    	        groupFetchRunnable.start();
    	    } catch (Exception e) {
    	        e.printStackTrace();
    	    }
    	}
    }
    
    public static void requestBuddyPublicKey(Context context, String buddyName) {
        // Nothing happens while PacketBuilder.provider is unset, because the tasks send through
        // it.
        if (PacketBuilder.provider != null) {
			MessageDatabase dbHelper = MessageDatabase.getInstance(context);
			Cursor cursor = null;
			boolean dbCheckPassed = false;
			try {
				// Matches only rows whose key and seed are both non-empty, so a row with either
				// one empty still triggers a fetch.
				cursor = dbHelper.dbHelper.getReadableDatabase().query("subscriber", null, "number=? AND buddy_public_key != '' AND buddy_seed != ''", new String[] {buddyName}, null, null, null);
				if (cursor != null && cursor.getCount() > 0) {
					dbCheckPassed = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			if (!dbCheckPassed) {
				// A null or empty name is never broadcast, even when the database check failed.
				if (buddyName != null && buddyName.length() > 0) {
					Intent keyRequestIntent = IntentFactory.create("get_public_key_for_buddy", "user_name_of_buddy", buddyName);
					LocalBroadcaster.getInstance(context).sendBroadcast(keyRequestIntent);
				}
			}
		}
    }
    
    public static void requestGroupPublicKey(Context context, String groupId) {
        if (PacketBuilder.provider != null) {
			MessageDatabase groupDbHelper = MessageDatabase.getInstance(context);
			// hasGroupKeys runs before the null and empty check, so it receives groupId exactly as
			// given.
			if (!groupDbHelper.hasGroupKeys(groupId)) {
				if (groupId != null && groupId.length() > 0) {
					Intent keyRequestIntent = IntentFactory.create("get_public_key_for_group", "group_id", groupId);
					LocalBroadcaster.getInstance(context).sendBroadcast(keyRequestIntent);
				}
			}
        }
    }
}
