/*
 * Serialises the four end-to-end key request packets sent to the SIP server. Each packet starts
 * with two fixed bytes and a two-byte big-endian length placeholder, followed by fields that each
 * have a two-byte tag and a two-byte length. The fields are the owner name, optionally a nonce and
 * a password digest, and then a buddy name or a group id. Once the fields are written, the final
 * index is stored as the length and returned as the packet size, so the length counts the header
 * too; ResponseParser reads replies in this layout.
 */
package app.e2e;

import app.prefs.UserPrefs;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteArrayCrypto;

public final class PacketBuilder {
    /**
     * Every send in this package goes through its serverAddress and sendPacket, and the request
     * methods in E2EKeyRequests do nothing while it is null.
     */
    public static SIPProvider provider;

    /**
     * Example with owner "bob" and buddy "al": bytes 0-1 are fixed, 2-3 length, 4-5 tag 1, 6-7
     * length 3, 8-10 "bob", 11-12 tag 0xA0, 13-14 length 2, 15-16 "al"; it returns 17 and stores
     * 0x00 0x11 at bytes 2-3.
     */
    public static int buildBuddyNonceRequest(byte[] buffer, String buddyName) {
        int index = 0;
        
        buffer[index++] = 0;
        buffer[index++] = (byte) 110;
        
        int contentLengthIndex = index;
        // Reserves the two length bytes, which are filled only after all fields are written and
        // the total is known.
        index += 2;
        
        buffer[index++] = 0;
        buffer[index++] = 1;
        
        //owner user name
        String ownerName = UserPrefs.getUsername();
        // getBytes uses the platform default charset, so the length field counts encoded bytes,
        // not characters.
        byte[] bytes = ownerName.getBytes();
        //name length 
        buffer[index++] = 0;
        // Only the low length byte is written and the high byte is fixed at 0, so a value is read
        // back correctly only if it is at most 255 bytes.
        buffer[index++] = (byte) bytes.length;
        
        //name
        for (int i = 0; i < bytes.length; i++) {
        	buffer[index++] = bytes[i];
        }
        
        //subscriber type: user
        buffer[index++] = 0;
        buffer[index++] = (byte) 0xA0;
        
        //subscriber user name
        bytes = buddyName.getBytes();
        //name length 
        buffer[index++] = 0;
        buffer[index++] = (byte) bytes.length;
        
        //name
        for (int i = 0; i < bytes.length; i++) {
        	buffer[index++] = bytes[i];
        }
        
        // Big-endian total including the 4-byte header; for example, 300 is written as 0x01 0x2C.
        buffer[contentLengthIndex] = (byte) ((index >> 8) & 0xff);
        buffer[contentLengthIndex + 1] = (byte) (index & 0xff);
        
        return index;
    }
    
    /**
     * Same layout as buildBuddyNonceRequest, except that the last field is tagged 0x3F and carries
     * the group id.
     */
    public static int buildGroupNonceRequest(byte[] buffer, String groupId) {
        int index = 0;
        
        buffer[index++] = 0;
        buffer[index++] = (byte) 110;
        
        int contentLengthIndex = index;
        index += 2;
        
        buffer[index++] = 0;
        buffer[index++] = 1;
        
        //owner user name
        String ownerName = UserPrefs.getUsername();
        byte[] bytes = ownerName.getBytes();
        //name length 
        buffer[index++] = 0;
        buffer[index++] = (byte) bytes.length;
        
        //name
        for (int i = 0; i < bytes.length; i++) {
        	buffer[index++] = bytes[i];
        }
        
        //subscriber type: group
        buffer[index++] = 0;
        buffer[index++] = (byte) 0x3F;
        
        //group id
        bytes = groupId.getBytes();
        //name length 
        buffer[index++] = 0;
        buffer[index++] = (byte) bytes.length;
        
        //name
        for (int i = 0; i < bytes.length; i++) {
        	buffer[index++] = bytes[i];
        }
        
        buffer[contentLengthIndex] = (byte) ((index >> 8) & 0xff);
        buffer[contentLengthIndex + 1] = (byte) (index & 0xff);
        
        return index;
    }
    
    /**
     * Adds the server's nonce and a password digest between the owner name and the buddy name, so
     * it can be built only after a nonce reply has been parsed.
     */
    public static int buildBuddyPublicKeyRequest(byte[] buffer, String nonce, String buddyName) {
        int index = 0;
        
        buffer[index++] = 0;
        buffer[index++] = (byte) 110;
        
        int contentLengthIndex = index;
        index += 2;
        
        buffer[index++] = 0;
        buffer[index++] = 1;
        
        //owner user name
        String ownerName = UserPrefs.getUsername();
        byte[] bytes = ownerName.getBytes();
        //name length 
        buffer[index++] = 0;
        buffer[index++] = (byte) bytes.length;
        
        //name
        for (int i = 0; i < bytes.length; i++) {
        	buffer[index++] = bytes[i];
        }
        
        //password nonce
        buffer[index++] = 0;
        buffer[index++] = 5;
        
        bytes = nonce.getBytes();
        //password nonce length 
        buffer[index++] = 0;
        buffer[index++] = (byte) bytes.length;
        
        //nonce text
        for (int i = 0; i < bytes.length; i++) {
        	buffer[index++] = bytes[i];
        }
        
        //password digest
        buffer[index++] = 0;
        buffer[index++] = 2;
        
        //append digest
        ByteArray data, digest;
        digest = new ByteArray(100);
        data = new ByteArray(100);
        
        // The digest input is the nonce, then the username, then the password, concatenated in
        // that order; any other order yields a different digest.
        data.append(nonce).append(UserPrefs.getUsername()).append(UserPrefs.getPassword());
        
        ByteArrayCrypto.hash(digest, data);
        
        bytes = digest.getBytes();
        //passsword digest length
        buffer[index++] = 0;
        // The digest length goes into a single byte like every other field, so the same 255-byte
        // limit applies.
        buffer[index++] = (byte) bytes.length;
        
        //password digest
        for (int i = 0; i < bytes.length; i++) {
        	buffer[index++] = bytes[i];
        }
        
        //subscriber type: user
        buffer[index++] = 0;
        buffer[index++] = (byte) 0xA0;
        
        //subscriber user name
        bytes = buddyName.getBytes();
        //name length 
        buffer[index++] = 0;
        buffer[index++] = (byte) bytes.length;
        
        //name
        for (int i = 0; i < bytes.length; i++) {
        	buffer[index++] = bytes[i];
        }
        
        buffer[contentLengthIndex] = (byte) ((index >> 8) & 0xff);
        buffer[contentLengthIndex + 1] = (byte) (index & 0xff);
        
        return index;
    }
    
    /**
     * Group counterpart of buildBuddyPublicKeyRequest: only the final field differs, being tagged
     * 0x3F and carrying the group id.
     */
    public static int buildGroupPublicKeyRequest(byte[] buffer, String nonce, String groupId) {
        int index = 0;
        
        buffer[index++] = 0;
        buffer[index++] = (byte) 110;
        
        int contentLengthIndex = index;
        index += 2;
        
        buffer[index++] = 0;
        buffer[index++] = 1;
        
        //owner user name
        String ownerName = UserPrefs.getUsername();
        byte[] bytes = ownerName.getBytes();
        //name length 
        buffer[index++] = 0;
        buffer[index++] = (byte) bytes.length;
        
        //name
        for (int i = 0; i < bytes.length; i++) {
        	buffer[index++] = bytes[i];
        }
        
        //password nonce
        buffer[index++] = 0;
        buffer[index++] = 5;
        
        bytes = nonce.getBytes();
        //password nonce length 
        buffer[index++] = 0;
        buffer[index++] = (byte) bytes.length;
        
        //nonce text
        for (int i = 0; i < bytes.length; i++) {
        	buffer[index++] = bytes[i];
        }
        
        //password digest
        buffer[index++] = 0;
        buffer[index++] = 2;
        
        //append digest
        ByteArray data, digest;
        digest = new ByteArray(100);
        data = new ByteArray(100);
        
        data.append(nonce).append(UserPrefs.getUsername()).append(UserPrefs.getPassword());
        
        ByteArrayCrypto.hash(digest, data);
        
        bytes = digest.getBytes();
        //passsword digest length
        buffer[index++] = 0;
        buffer[index++] = (byte) bytes.length;
        
        //password digest
        for (int i = 0; i < bytes.length; i++) {
        	buffer[index++] = bytes[i];
        }
        
        //subscriber type: group
        buffer[index++] = 0;
        buffer[index++] = (byte) 0x3F;
        
        //group id
        bytes = groupId.getBytes();
        //name length 
        buffer[index++] = 0;
        buffer[index++] = (byte) bytes.length;
        
        //name
        for (int i = 0; i < bytes.length; i++) {
        	buffer[index++] = bytes[i];
        }
        
        buffer[contentLengthIndex] = (byte) ((index >> 8) & 0xff);
        buffer[contentLengthIndex + 1] = (byte) (index & 0xff);
        
        return index;
    }
}
