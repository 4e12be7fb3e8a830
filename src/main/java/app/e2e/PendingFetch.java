/*
 * Tracks one outstanding key fetch, for a buddy when subscriberName is set or for a group when
 * groupId is set. Its inner retry tasks wait five seconds and resend the nonce request, three
 * times over, unless they are interrupted. Afterwards they remove their key from
 * PendingRequests.pendingThreads and ResponseParser.pendingFetches. ResponseParser interrupts the
 * thread when keys arrive, which ends the wait early.
 */
package app.e2e;

import timber.log.Timber;

import java.net.DatagramPacket;

public final class PendingFetch {
	public String groupId;
	public String subscriberName;
	
	public EmptyHolder responseParser;
	
	public PendingFetch(String subscriberName, String groupId) {
		super();
		responseParser = new EmptyHolder();
		this.subscriberName = subscriberName;
		this.groupId = groupId;
	}
	
	public final class EmptyHolder {}
	
	public final class GroupFetchTask implements Runnable {
		@Override
		public final void run() {
			boolean isRuning = true;
			// Runs three rounds of a 5-second sleep followed by a resend, so without an interrupt
			// the task sends three extra requests over about 15 seconds.
			for (int i = 0; i < 3; ++i)
			{
				if (!isRuning) break;
				try {
					Thread.sleep(5000);
					{
						Timber.d("FetchMissingDataRunnableForGroup: response.nonce == null : " + groupId);
						byte[] bufData = new byte[1000];
    	    			int length = PacketBuilder.buildGroupNonceRequest(bufData, groupId);
    	        	    DatagramPacket packet = new DatagramPacket(bufData, length);
    	    			packet.setSocketAddress(PacketBuilder.provider.serverAddress);
    	    			PacketBuilder.provider.sendPacket(packet);
    	    		}
				} catch (InterruptedException e) {
					Timber.d("FetchMissingDataRunnableForGroup: InterruptedException");
					e.printStackTrace();
					isRuning = false;
				}
			}
			
			// Runs on every exit from the loop, so entries are cleared whether keys arrived or
			// retries ran out; ResponseParser may already have removed them, hence the containsKey
			// checks.
			if (PendingRequests.pendingThreads.containsKey(groupId)) {
				PendingRequests.pendingThreads.remove(groupId);
			}

			if (ResponseParser.pendingFetches.containsKey(groupId)) {
				ResponseParser.pendingFetches.remove(groupId);
			}
        }
	}
	
	public final class SubscriberFetchTask implements Runnable {
		@Override
    	public final void run() {
    		boolean isRuning = true;
    		for (int i = 0; i < 3; ++i)
    		{
    			if (!isRuning) break;
    			try {
    			    Thread.sleep(5000);
    				{
    					Timber.d("FetchMissingDataRunnableForSubscriber: response.nonce == null : " + subscriberName);
    					byte[] bufData = new byte[1000];
    					int length = PacketBuilder.buildBuddyNonceRequest(bufData, subscriberName);
    	    	        DatagramPacket packet = new DatagramPacket(bufData, length);
    					packet.setSocketAddress(PacketBuilder.provider.serverAddress);
    					PacketBuilder.provider.sendPacket(packet);
    				}
    			} catch (InterruptedException e) {
    				Timber.d("FetchMissingDataRunnableForSubscriber: InterruptedException");
    				e.printStackTrace();
    				isRuning = false;
    			}
    		}
    		
    		if (PendingRequests.pendingThreads.containsKey(subscriberName)) {
    			PendingRequests.pendingThreads.remove(subscriberName);
    		}
    		
    		if (ResponseParser.pendingFetches.containsKey(subscriberName)) {
    			ResponseParser.pendingFetches.remove(subscriberName);
    		}
    	}
	}
}
