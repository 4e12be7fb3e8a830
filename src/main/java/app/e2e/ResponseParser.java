/*
 * Parses an end-to-end key reply from the SIP server and takes the next step. handleResponse reads
 * tag-length-value fields in the layout PacketBuilder writes. It either answers a nonce with a
 * public key request, or stores arriving keys in the subscriber or group_table row and then
 * interrupts and removes the matching retry thread. pendingFetches is shared with E2EKeyRequests
 * and PendingFetch and is keyed by buddy name or group id.
 */
package app.e2e;

import android.content.ContentValues;

import timber.log.Timber;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import messaging.MessageDatabase;

import java.net.DatagramPacket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ResponseParser {
	public static Map<String, PendingFetch> pendingFetches = Collections.synchronizedMap(new HashMap<String, PendingFetch>());
	
    public static void handleResponse(byte[] buffer) {
        // Fewer than 4 bytes cannot hold the header, so such input is ignored.
        if (buffer == null || buffer.length < 4) {
            return;
        }
        // Bytes 2-3 give the big-endian total length including the header; it is clamped to the
        // buffer size so that a larger claimed length cannot drive reads past the received data.
        int contentLength = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
        if (contentLength > buffer.length) {
            contentLength = buffer.length;
        }
        int index = 4;
        
        String nonce = null;
        String userName = null;
        String groupId = null;
        String userPublicKey = null;
        String userSeed = null;
        String privateKey = null;
        // Each field needs 4 header bytes; for example, with contentLength 17 a field starting at
        // index 14 is not read.
        while (index + 4 <= contentLength) {
            int tag = ((buffer[index++] & 0xff) << 8) | (buffer[index++] & 0xff);
            int length = ((buffer[index++] & 0xff) << 8) | (buffer[index++] & 0xff);
            // A field whose declared length runs past contentLength ends parsing, and the fields
            // read before it are still used.
            if (length > contentLength - index) {
                break;
            }
            
            // If a tag appears more than once, the last occurrence wins.
            if (tag == 5 && length > 0) {
            	ByteArray byteArray = new ByteArray(buffer, index, length);
            	index += length;
                
            	nonce = byteArray.toString();
            	Timber.d("PASSWORD_NONCE: " + nonce);
            } else if (tag == 0xA1 && length > 0) {
            	ByteArray byteArray = new ByteArray(buffer, index, length);
            	index += length;
                
            	userPublicKey = byteArray.toString();
            	Timber.d("BUDDY_PUBLIC_KEY: " + userPublicKey);
            } else if (tag == 0xA2 && length > 0) {
            	ByteArray byteArray = new ByteArray(buffer, index, length);
            	index += length;
                
            	userSeed = byteArray.toString();
            	Timber.d("BUDDY_SEED: " + userSeed);
            } else if (tag == 0xA0 && length > 0) {
            	ByteArray byteArray = new ByteArray(buffer, index, length);
            	index += length;
                
            	userName = byteArray.toString();
            	Timber.d("BUDDY_USER_NAME: " + userName);
            } else if (tag == 0x3F && length > 0) {
            	ByteArray byteArray = new ByteArray(buffer, index, length);
            	index += length;
                
            	groupId = byteArray.toString();
            	Timber.d("GROUP_ID: " + groupId);
            } else if (tag == 0xA4 && length > 0) {
            	ByteArray byteArray = new ByteArray(buffer, index, length);
            	index += length;
                
            	privateKey = byteArray.toString();
            	Timber.d("GROUP_PRIVATE_KEY received");
            } else {
            	index += length;
            }
        }
        
        // Only one branch runs, checked in this order: a nonce with a buddy name beats a nonce
        // with a group id, and a reply with key, seed and a buddy name is handled as a buddy reply
        // even if a group id is present.
        if (nonce != null && userName != null) {
        	//Have nonce and buddy user name
            Timber.d("Got nonce and buddy");
        	// With e2eSupport at 0 the nonce is dropped and no public key request is sent.
        	if (SIPProvider.getConfig().e2eSupport == 0) {
                return;
            }
        	try {
        		Timber.d("sendE2EPublicKeyRequestForBuddy: " + nonce);
        		byte[] bufData = new byte[1000];
        		// The new request carries the digest of this nonce with the stored credentials,
        		// and its reply re-enters handleResponse with key and seed fields.
        		int length = PacketBuilder.buildBuddyPublicKeyRequest(bufData, nonce, userName);
        		DatagramPacket packet = new DatagramPacket(bufData, length);
        		packet.setSocketAddress(PacketBuilder.provider.serverAddress);
        		PacketBuilder.provider.sendPacket(packet);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        } else if (nonce != null && groupId != null) {
        	//Have nonce and group id
            Timber.d("Got nonce and groupId");
        	if (SIPProvider.getConfig().e2eSupport == 0) {
                return;
            }
        	try {
        		Timber.d("sendE2EPublicKeyRequestForGroup: " + nonce);
        		byte[] bufData = new byte[1000];
        		int length = PacketBuilder.buildGroupPublicKeyRequest(bufData, nonce, groupId);
        		DatagramPacket packet = new DatagramPacket(bufData, length);
        		packet.setSocketAddress(PacketBuilder.provider.serverAddress);
        		PacketBuilder.provider.sendPacket(packet);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        } else if (userPublicKey != null && userSeed != null && userName != null) {
        	//Have public key, seed and buddy user name
        	MessageDatabase dbHelper = MessageDatabase.getInstance(PacketBuilder.provider.dialerService);
			try {
				ContentValues values = new ContentValues();
				values.put("buddy_public_key", userPublicKey);
				values.put("buddy_seed", userSeed);
				// Updates the subscriber row whose number equals the user name; if no row matches
				// nothing changes, but the fetch below is still marked done.
				dbHelper.dbHelper.getWritableDatabase().update("subscriber", values, "number=?", new String[] {userName});
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (pendingFetches.containsKey(userName)) {
				pendingFetches.remove(userName);
			}
			
			if (PendingRequests.pendingThreads.containsKey(userName)) {
				final Thread pendingRunnable = PendingRequests.pendingThreads.get(userName);
				// Interrupting wakes the retry thread from its sleep, so it sends no further nonce
				// requests.
				pendingRunnable.interrupt();
				
				PendingRequests.pendingThreads.remove(userName);
			}
        } else if (userPublicKey != null && userSeed != null && groupId != null && privateKey != null) {
        	//Have public key, seed, group id and private key
        	MessageDatabase dbHelper = MessageDatabase.getInstance(PacketBuilder.provider.dialerService);
			try {
				ContentValues values = new ContentValues();
				values.put("buddy_public_key", userPublicKey);
				values.put("buddy_seed", userSeed);
				values.put("group_private_key", privateKey);
				values.put("is_encrypted_group", 1);
				dbHelper.dbHelper.getWritableDatabase().update("group_table", values, "groupid=?", new String[] {groupId});
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (pendingFetches.containsKey(groupId)) {
				pendingFetches.remove(groupId);
			}
			
			if (PendingRequests.pendingThreads.containsKey(groupId)) {
				final Thread pendingRunnable = PendingRequests.pendingThreads.get(groupId);
				pendingRunnable.interrupt();
				
				PendingRequests.pendingThreads.remove(groupId);
			}
        }
    }
}
