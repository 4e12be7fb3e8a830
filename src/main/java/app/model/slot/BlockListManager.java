/*
 * Keeps a contact block list in step with the SIP server by exchanging UDP packets, driven by
 * local broadcasts. The receiver starts one worker thread per action: block a number, unblock a
 * number, or fetch the whole list. Each worker sends a request through sipProvider and then starts
 * a retry runnable that sleeps 2 seconds between passes and gives up after five. The response
 * handlers either answer a nonce challenge with a hashed reply or apply the result to BlockListDao
 * and interrupt the matching retry thread. The threads share the public fields blockSession,
 * blockRequest and unblockRequest, and every send reads sipProvider, so it must be assigned before
 * the first broadcast arrives.
 */
package app.model.slot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.prefs.UserPrefs;
import broadcast.LocalBroadcaster;
import com.google.android.gms.measurement.internal.BlockListQueries;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteArrayCrypto;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.xdatabase.BlockListDao;
import intents.IntentFactory;

import java.net.DatagramPacket;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * Every packet built here starts with a 2-byte packet code and a 2-byte big-endian total length
 * that counts those 4 header bytes. Fields follow as type (2 bytes), length (2 bytes) and value,
 * and the first field is the username under type 0x0001. The parsers walk the same layout from
 * offset 4.
 */
public final class BlockListManager {
    /**
     * Thread running blockContactRetry; it is replaced on each block request.
     */
    public Thread blockContactThread;
    /**
     * Thread running the list poller; handleBlockListResponse interrupts it whenever a new
     * sequence number arrives, which resets the poller's retry count.
     */
    public Thread missingListThread;
    /**
     * handleUnblockResponse interrupts this thread once a final status of 0 or 1 arrives, which
     * ends the resends.
     */
    public Thread unblockStatusThread;
    public BlockListPoller missingListRetry;
    public UnblockStatusRetry unblockStatusRetry;
    public BlockContactRetry blockContactRetry;
    /**
     * State of the current list fetch. It holds the nonce (name), the highest sequence seen
     * (capacity), the expected total (offset), the tags received, the sequences already handled
     * (used) and whether any data packet has come in (locked).
     */
    public IdPool blockSession;
    /**
     * Pending block request: label holds the number, and slotIndex is set by handleBlockResponse.
     */
    public Slot blockRequest;
    public UnblockRequest unblockRequest;
    public Context context;
    /**
     * Transport for every outgoing packet; each send is addressed to its serverAddress.
     */
    public SIPProvider sipProvider;
    /**
     * Each action gets its own new thread, so network sends never run on the thread that delivers
     * the broadcast. Intents with any other action, or with no action, are ignored.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BlockBroadcaster.ACTION_CONTACT_BLOCK.equals(action)) {
                String contactNumber = intent.getStringExtra(BlockBroadcaster.BlockContactNumberExtra);
                (new Thread(new BlockContactTask(contactNumber))).start();
                return;
            }

            if (BlockBroadcaster.ACTION_CONTACT_UNBLOCK.equals(action)) {
                String contactNumber = intent.getStringExtra(BlockBroadcaster.UnblockContactNumberExtra);
                (new Thread(new UnblockContactTask(contactNumber))).start();
                return;
            }

            if (BlockBroadcaster.ACTION_GET_BLOCK_CONTACT_LIST.equals(action)) {
                (new Thread(new BlockListRequestTask())).start();
                return;
            }
        }
    };

    public BlockListManager(Context context) {
        this.context = context;
    }

    /**
     * Builds the list request under packet code 0x0027, which carries only the username field. For
     * a 5-byte username the name fills bytes 8 to 12, the method returns 13, and bytes 2 and 3
     * become 0x00 and 0x0D. data must hold at least 8 plus the username's byte count. data[6] is
     * always 0, so the length field holds only the low byte of username.length.
     */
    public final int buildBlockListPacket(byte[] data) {
        data[0] = 0x00;
        data[1] = 0x27;
        data[4] = 0x00;
        data[5] = 1;
        byte[] username = UserPrefs.getUsername().getBytes();
        int index = 8;
        data[6] = 0x00;
        data[7] = (byte)username.length;
        for (int i = 0; i < username.length; i++) {
            data[index] = username[i];
            index++;
        }
        data[2] = (byte) ((index >> 8) & 0xFF);
        data[3] = (byte) (index & 0xFF);
        return index;
    }

    /**
     * Same layout as buildBlockListPacket but under packet code 0x002B. It is the first unblock
     * request and also the packet UnblockStatusRetry resends.
     */
    public final int buildUnblockStatusPacket(byte[] data) {
        data[0] = 0x00;
        data[1] = 0x2B;
        data[4] = 0x00;
        data[5] = 1;
        byte[] username = UserPrefs.getUsername().getBytes();
        int index = 8;
        data[6] = 0x00;
        data[7] = (byte)username.length;
        for (int i = 0; i < username.length; i++) {
            data[index] = username[i];
            index++;
        }
        data[2] = (byte) ((index >> 8) & 0xFF);
        data[3] = (byte) (index & 0xFF);
        return index;
    }

    /** The block request: 0x0025 with the username and the number (0x0020) to block. */
    public final int buildBlockStatusPacket(byte[] data, String number) {
        data[0] = 0x00;
        data[1] = 0x25;
        data[4] = 0x00;
        data[5] = 1;
        byte[] username = UserPrefs.getUsername().getBytes();
        int index = 8;
        data[6] = 0x00;
        data[7] = (byte)username.length;
        for (int i = 0; i < username.length; i++) {
            data[index] = username[i];
            index++;
        }
        // The number goes in as a type 0x0020 field right after the username, in the platform's
        // default charset.
        byte[] contactData = number.getBytes();
        data[index++] = 0x00;
        data[index++] = 0x20;
        data[index++] = 0x00;
        data[index++] = (byte) contactData.length;
        for (byte b : contactData) {
            data[index++] = b;
        }
        data[2] = (byte) ((index >> 8) & 0xFF);
        data[3] = (byte) (index & 0xFF);
        return index;
    }

    /**
     * Builds the re-request for one missing list packet under code 0x0027. After the username it
     * writes four fields: type 0x0005 holds the nonce passed in as number, type 0x0002 holds the
     * digest that ByteArrayCrypto.hash writes over nonce plus username plus password, and type
     * 0x0021 holds id. sendMissingBlockRequest passes blockSession.name as number, so a session
     * with no nonce yet cannot build this packet.
     */
    public final int buildBlockContactPacket(byte[] data, String number, int id) {
        data[0] = 0x00;
        data[1] = 0x27;
        data[4] = 0x00;
        data[5] = 1;
        byte[] username = UserPrefs.getUsername().getBytes();
        int index = 8;
        data[6] = 0x00;
        data[7] = (byte)username.length;
        for (int i = 0; i < username.length; i++) {
            data[index] = username[i];
            index++;
        }
        data[index] = 0x00;
        index++;
        data[index] = 0x05;
        index++;
        byte[] password_nonce = number.getBytes();
        data[index] = 0x00;
        index++;
        data[index] = (byte)password_nonce.length;
        index++;
        for (int i = 0; i < password_nonce.length; i++) {
            data[index] = password_nonce[i];
            index++;
        }
        data[index] = 0x00;
        index++;
        data[index] = 0x02;
        index++;
        ByteArray ba = new ByteArray(100);
        ByteArray buffer;
        buffer = new ByteArray(100);
        buffer.append(number)
                .append(UserPrefs.getUsername())
                .append(UserPrefs.getPassword());
        ByteArrayCrypto.hash(ba,buffer);
        byte[] userData = ba.getBytes();
        data[index] = 0x00;
        index++;
        data[index] = (byte)userData.length;
        index++;
        for (int i = 0; i < userData.length; i++) {
            data[index] = userData[i];
            index++;
        }
        data[index] = 0x00;
        index++;
        data[index] = 0x21;
        index++;
        data[index] = 0x00;
        index++;
        data[index] = 0x02;
        index++;
        // The id is written low byte first, the reverse of the big-endian order used everywhere
        // else. For id 0x0102 the field bytes are 0x02 then 0x01.
        data[index] = (byte) (id & 0xFF);
        index++;
        data[index] = (byte) ((id >> 8) & 0xFF);
        index++;
        data[2] = (byte) ((index >> 8) & 0xFF);
        data[3] = (byte) (index & 0xFF);
        return index;
    }

    static final int PACKET_TYPE_PASSWORD_NONCE = 0x0005;
    static final int PACKET_TYPE_SEQ = 0x0018;
    static final int PACKET_TYPE_TOTAL_COUNT = 0x0017;
    static final int PACKET_TYPE_BLOCK_CONTACT = 0x0020;
    static final int PACKET_TYPE_UNBLOCK_STATUS = 0x0003;

    /**
     * Parses one list response. A nonce field marks a challenge, which is answered at once with a
     * signed list request. Any other response is a data packet, whose new tags are stored and
     * whose sequence number is recorded in blockSession. blockSession must already exist, which
     * BlockListRequestTask guarantees before the first request goes out.
     */
    public final void handleBlockListResponse(byte[] data) {

        ArrayList<String> tags;
        tags = new ArrayList<>();
        String nonce=null;
        int readBytes = 0x00FF & data[2];
        readBytes <<= 8;
        readBytes |= 0x00FF & data[3];
        int i = 4;
        int packetType;
        int packetDataLength;
        int packetSeq=0;
        int totalCount=-1;
        // The declared length is capped at the real buffer size. For example, a header claiming 40
        // bytes on a 30-byte array is parsed as 30 bytes.
        readBytes = Math.min(readBytes, data.length);
        // At least 4 bytes must remain for a type/length header. A trailing fragment shorter than
        // that ends the loop.
        while (i + 4 <= readBytes) {
            packetType = 0x0000;
            packetType |= 0x00FF & data[i];
            packetType <<= 8;
            i++;
            packetType |= 0x00FF & data[i];
            i++;
            packetDataLength = 0x0000;
            packetDataLength |= 0x00FF & data[i];
            packetDataLength <<= 8;
            i++;
            packetDataLength |= 0x00FF & data[i];
            i++;
            // A field whose declared length runs past the end stops parsing. Fields read up to
            // that point still count.
            if (packetDataLength > readBytes - i) {
                break;
            }
            switch (packetType) {
                case PACKET_TYPE_PASSWORD_NONCE:
                {
                    if (packetDataLength > 0) {
                        ByteArray buffer = new ByteArray(data, i, packetDataLength);
                        i += packetDataLength;
                        Timber.v("PASSWORD_NONCE: "+buffer.toString());
                        nonce = buffer.toString();
                        // The stored nonce is what sendMissingBlockRequest later signs when it
                        // asks for missing packets.
                        blockSession.name=nonce;
                    }
                    break;
                }
                case PACKET_TYPE_SEQ:
                {
                    if (packetDataLength > 0 && i + 2 <= readBytes) {
                        packetSeq = 0x0000;
                        packetSeq |= 0x00FF & data[i];
                        packetSeq <<= 8;
                        i++;
                        packetSeq |= 0x00FF & data[i];
                        i++;
                        // capacity only ever grows. It ends up as the highest sequence number seen
                        // in the session.
                        if (packetSeq > blockSession.capacity) {
                            blockSession.capacity=packetSeq;
                        }
                        Timber.v("CURRENT_PACKET_SEQ: "+Integer.toString(packetSeq));
                    }
                    break;
                }
                case PACKET_TYPE_BLOCK_CONTACT:
                {
                    if (packetDataLength > 0) {
                        ByteArray buffer = new ByteArray(data, i, packetDataLength);
                        i += packetDataLength;
                        String tag = buffer.toString().trim();
                        // A tag is queued for the database only when blockSession.tags.add reports
                        // a change, so a tag that arrives again in a resent packet is not written
                        // twice.
                        if (blockSession.tags.add(tag)) {
                            tags.add(tag);
                        }
                        Timber.v("BLOCK_CONTACT: "+tag);
                    }
                    break;
                }
                case PACKET_TYPE_TOTAL_COUNT:
                {
                    if (packetDataLength > 0 && i + 2 <= readBytes) {
                        totalCount = 0x0000;
                        totalCount |= (0x00FF & data[i]);
                        totalCount <<= 8;
                        i++;
                        totalCount |= (0x00FF & data[i]);
                        i++;
                    }
                    break;
                }
                default:
                {
                    i += packetDataLength;
                }
            }
        }

        // A challenge is answered with the same 0x0027 code as the plain request, now carrying the
        // nonce and the hash of nonce plus username plus password. totalCount is kept as offset
        // only when a total-count field came with the challenge.
        if (nonce!=null) {
            if (totalCount!=-1) {
                blockSession.offset=totalCount;
            }
            DatagramPacket datagramPacket;
            int index;
            byte[] tmp = new byte[1000];
            tmp[0] = 0x00;
            tmp[1] = 0x27;
            tmp[4] = 0x00;
            tmp[5] = 1;
            byte[] username = UserPrefs.getUsername().getBytes();
            index = 8;
            tmp[6] = 0x00;
            tmp[7] = (byte)username.length;
            for (int i1 = 0; i1 < username.length; i1++) {
                tmp[index] = username[i1];
                index++;
            }
            tmp[index] = 0x00;
            index++;
            tmp[index] = 0x05;
            index++;
            byte[] password_nonce = nonce.getBytes();
            tmp[index] = 0x00;
            index++;
            tmp[index] = (byte)password_nonce.length;
            index++;
            for (int i1 = 0; i1 < password_nonce.length; i1++) {
                tmp[index] = password_nonce[i1];
                index++;
            }
            tmp[index] = 0x00;
            index++;
            tmp[index] = 0x02;
            index++;
            ByteArray ba = new ByteArray(100);
            ByteArray buffer2;
            buffer2 = new ByteArray(100);
            buffer2.append(nonce)
                    .append(UserPrefs.getUsername())
                    .append(UserPrefs.getPassword());
            ByteArrayCrypto.hash(ba,buffer2);
            byte[] userData = ba.getBytes();
            tmp[index] = 0x00;
            index++;
            tmp[index] = (byte)userData.length;
            index++;
            for (int i1 = 0; i1 < userData.length; i1++) {
                tmp[index] = userData[i1];
                index++;
            }
            tmp[2] = (byte) ((index >> 8) & 0xFF);
            tmp[3] = (byte) (index & 0xFF);
            // The packet length is index, so only the bytes written are sent from the 1000-byte
            // buffer.
            datagramPacket = new DatagramPacket(tmp, index);
            datagramPacket.setSocketAddress(this.sipProvider.serverAddress);
            this.sipProvider.sendPacket (datagramPacket);
            return;
        } else {
            // Once set, locked switches the poller from resending the whole request to asking only
            // for the ids that getAvailableIds returns.
            if (!blockSession.locked) {
                blockSession.locked=true;
            }
            // packetSeq stays 0 when no sequence field was present, so all such packets share one
            // entry. Only the first packet for a given sequence interrupts the poller and writes
            // its tags.
            if (blockSession.used.add(packetSeq)) {
                missingListThread.interrupt();
                BlockListDao.blockNumbers(tags);
            }
        }
    }

    /**
     * Resends the block request every 2 seconds while blockRequest.slotIndex is still -1, for at
     * most five resends. It stops early once handleBlockResponse stores a slot index, or when the
     * thread is interrupted.
     */
    public final class BlockContactRetry implements Runnable {

        @Override
        public final void run() {
            boolean retry = true;
            int c = 0;
            while (retry && c<5) {
                try {
                    Thread.sleep(2000);
                    if (blockRequest.slotIndex==-1) {
                        c++;
                        byte[] tmp = new byte[1000];
                        int length = buildBlockStatusPacket(tmp, blockRequest.label);
                        DatagramPacket datagramPacket = new DatagramPacket(tmp, length);
                        datagramPacket.setSocketAddress(sipProvider.serverAddress);
                        sipProvider.sendPacket(datagramPacket);
                    } else {
                        retry=false;
                    }
                } catch (InterruptedException e) {
                    retry = false;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resends the bare unblock request every 2 seconds while no status has been stored, for at
     * most five resends. It stops on interrupt, which handleUnblockResponse sends once a status of
     * 0 or 1 arrives.
     */
    public final class UnblockStatusRetry implements Runnable {

        @Override
        public final void run() {
            boolean retry = true;
            int c = 0;
            while (retry && c<5) {
                try {
                    Thread.sleep(2000);
                    if (unblockRequest.status==-1) {
                        c++;
                        byte[] tmp = new byte[1000];
                        int length = buildUnblockStatusPacket(tmp);
                        DatagramPacket datagramPacket = new DatagramPacket(tmp, length);
                        datagramPacket.setSocketAddress(sipProvider.serverAddress);
                        sipProvider.sendPacket(datagramPacket);
                    } else {
                        retry=false;
                    }
                } catch (InterruptedException e) {
                    retry = false;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drives a list fetch to completion. It keeps asking for the whole list until data arrives,
     * then asks for each missing id, and it stops once the number of handled sequences equals
     * offset. After the loop it waits 10 seconds, then, if any data came in, deletes every blocked
     * number whose tag was not received.
     */
    public final class BlockListPoller implements Runnable {

        @Override
        public final void run() {

            boolean retry = true;
            int c = 0;
            while (retry && c<5) {
                try {
                    Thread.sleep(2000);
                    // Each locked pass counts against the five-pass limit, even when requests were
                    // sent.
                    if (blockSession.locked) {
                        ArrayList<Integer> grBy = blockSession.getAvailableIds();

                        if (grBy.size()>0) {
                            for (int n : grBy) {
                                long start=System.currentTimeMillis();
                                //slightly delay requests
                                while((System.currentTimeMillis()-start)<=20) {}
                                sendMissingBlockRequest(n);
                            }
                        } else if (blockSession.used.size()==blockSession.offset){
                            retry = false;
                        }
                        c++;
                    } else {
                        c++;
                        // context is cast to DialerService here, so the manager must be built with
                        // that service. Any other context throws on this line, and the catch at
                        // the end of the loop swallows the error after c has already been counted.
                        if (NetworkUtil.isNetworkAvailable((DialerService) context)) {
                            byte[] tmp = new byte[1000];
                            int length = buildBlockListPacket(tmp);
                            DatagramPacket datagramPacket = new DatagramPacket(tmp, length);
                            datagramPacket.setSocketAddress(sipProvider.serverAddress);
                            sipProvider.sendPacket(datagramPacket);
                        } else {
                            // Without a network connection the poller stops at once instead of
                            // spending its remaining passes.
                            retry=false;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // a newly received block list packet interrupts the wait and restarts the retry count
                    c = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // Interrupts arriving during this wait cut it short, so the deletion below can run
                // before 10 seconds have passed.
                Thread.sleep(10000);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The deletion runs only when at least one data packet arrived. Without it, a failed
            // fetch would empty the local block table.
            if (blockSession.locked) {
                BlockListDao.deleteBlockedNotIn(blockSession.tags);
            }
        }
    }

    /**
     * Replaces unblockRequest with a new one for this number, sends the bare unblock request and
     * starts a fresh UnblockStatusRetry. The number itself travels only in the signed reply that
     * handleUnblockResponse builds.
     */
    public final class UnblockContactTask implements Runnable {

        public String contactNumber;
        public UnblockContactTask(String contactNumber) {
            this.contactNumber=contactNumber;
        }

        @Override
        public final void run() {
            try {

                unblockRequest = new UnblockRequest();
                unblockRequest.contactNumber = contactNumber;

                Timber.v("sendUnblockContactRequest");
                DatagramPacket datagramPacket;
                byte[] tmp = new byte[1000];
                int length = buildUnblockStatusPacket(tmp);
                datagramPacket = new DatagramPacket(tmp, length);
                datagramPacket.setSocketAddress(sipProvider.serverAddress);
                sipProvider.sendPacket (datagramPacket);

                // Each unblock gets a new retry thread, and unblockStatusThread is overwritten, so
                // only the latest one is interrupted by a response.
                unblockStatusRetry = new UnblockStatusRetry();
                unblockStatusThread = new Thread(unblockStatusRetry);
                unblockStatusThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces blockRequest with a new Slot labelled with this number, sends the block packet and
     * starts a BlockContactRetry that resends it until a slot index arrives.
     */
    public final class BlockContactTask implements Runnable {

        public String contactNumber;
        public BlockContactTask(String contactNumber) {
            this.contactNumber=contactNumber;
        }

        @Override
        public final void run() {
            try {

                blockRequest = new Slot();
                blockRequest.label = contactNumber;

                Timber.v("sendBlockContactRequest");
                DatagramPacket datagramPacket;
                byte[] tmp = new byte[1000];
                int length = buildBlockStatusPacket(tmp, contactNumber);
                datagramPacket = new DatagramPacket(tmp, length);
                datagramPacket.setSocketAddress(sipProvider.serverAddress);
                sipProvider.sendPacket (datagramPacket);

                blockContactRetry = new BlockContactRetry();
                blockContactThread = new Thread(blockContactRetry);
                blockContactThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates a new IdPool before the request is sent, so the responses fill a fresh session
     * rather than one left over from an earlier fetch.
     */
    public final class BlockListRequestTask implements Runnable {

        @Override
        public final void run() {
            try {

                Timber.v("sendBlockListRequest");
                blockSession=new IdPool();
                DatagramPacket datagramPacket;
                byte[] tmp = new byte[1000];
                int index = buildBlockListPacket(tmp);
                datagramPacket = new DatagramPacket(tmp, index);
                datagramPacket.setSocketAddress(sipProvider.serverAddress);
                sipProvider.sendPacket (datagramPacket);

                missingListRetry=new BlockListPoller();
                missingListThread=new Thread(missingListRetry);
                missingListThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server again for the list packet with this id, signing the request with the nonce
     * held in blockSession.name.
     */
    public final void sendMissingBlockRequest(int id) {
        try {
            Timber.v("sendMissingBlockListRequest");
            DatagramPacket datagramPacket;
            byte[] tmp = new byte[1000];
            int index = buildBlockContactPacket(tmp, blockSession.name,id);
            datagramPacket = new DatagramPacket(tmp, index);
            datagramPacket.setSocketAddress(sipProvider.serverAddress);
            sipProvider.sendPacket (datagramPacket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The switch's answer to a block request: status 1 (blocked) stops the retries and brings the
     * block list again, so the new number reaches the block table.
     */
    public final void handleBlockResponse(byte[] data) {
        // The length is capped by the array size, as in handleBlockListResponse.
        int readBytes = Math.min(((0x00FF & data[2]) << 8) | (0x00FF & data[3]), data.length);
        for (int i = 4; i + 4 <= readBytes; ) {
            int packetType = ((0x00FF & data[i]) << 8) | (0x00FF & data[i + 1]);
            int packetDataLength = ((0x00FF & data[i + 2]) << 8) | (0x00FF & data[i + 3]);
            i += 4;
            // Only a 2-byte field of type 0x0003 is read, and only while a block request exists.
            // Every other field is skipped by its declared length.
            if (packetType == PACKET_TYPE_UNBLOCK_STATUS && packetDataLength == 2 && blockRequest != null) {
                blockRequest.slotIndex = ((0x00FF & data[i]) << 8) | (0x00FF & data[i + 1]);
                if (blockRequest.slotIndex == 1) {
                    new Thread(new BlockListRequestTask()).start();
                }
            }
            i += packetDataLength;
        }
    }

    /**
     * Parses an unblock response. When there is a nonce and no status, it sends the signed unblock
     * packet. When there is a status of 1 and no nonce, it removes the number locally and stops
     * the retries. When there is a status of 0 and no nonce, it only stops the retries.
     * unblockRequest must exist before any response arrives, because the status case writes into
     * it.
     */
    public final void handleUnblockResponse(byte[] data) {

        int status;
        status = -1;
        String nonce=null;
        int readBytes = 0x00FF & data[2];
        readBytes <<= 8;
        readBytes |= 0x00FF & data[3];
        int i = 4;
        int packetType;
        int packetDataLength;
        readBytes = Math.min(readBytes, data.length);
        while (i + 4 <= readBytes) {
            packetType = 0x0000;
            packetType |= 0x00FF & data[i];
            packetType <<= 8;
            i++;
            packetType |= 0x00FF & data[i];
            i++;
            packetDataLength = 0x0000;
            packetDataLength |= 0x00FF & data[i];
            packetDataLength <<= 8;
            i++;
            packetDataLength |= 0x00FF & data[i];
            i++;
            if (packetDataLength > readBytes - i) {
                break;
            }
            switch (packetType) {
                case PACKET_TYPE_PASSWORD_NONCE:
                    if (packetDataLength > 0) {
                        ByteArray buffer = new ByteArray(data, i, packetDataLength);
                        i += packetDataLength;
                        Timber.v("PASSWORD_NONCE: "+buffer.toString());
                        nonce = buffer.toString();
                    }
                    break;
                case PACKET_TYPE_UNBLOCK_STATUS:
                    if (packetDataLength > 0 && i + 2 <= readBytes) {
                        status = 0x0000;
                        status |= (0x00FF & data[i]);
                        status <<= 8;
                        i++;
                        status |= (0x00FF & data[i]);
                        i++;
                        // Writing the status here ends UnblockStatusRetry's resends on its next
                        // pass, even before the interrupt below.
                        unblockRequest.status=status;
                        Timber.v("Unblock STATUS: "+Integer.toString(status));
                    }
                    break;
                default:
                    i += packetDataLength;
            }
        }

        // The signed reply uses code 0x002B and carries the username, the nonce, the hash of nonce
        // plus username plus password, and the contact number under type 0x0020.
        if (nonce!=null && status==-1) {
            DatagramPacket datagramPacket;
            int index;
            byte[] tmp = new byte[1000];
            String contactNumber = unblockRequest.contactNumber;

            tmp[0] = 0x00;
            tmp[1] = 0x2B;
            tmp[4] = 0x00;
            tmp[5] = 1;
            byte[] username = UserPrefs.getUsername().getBytes();
            index = 8;
            tmp[6] = 0x00;
            tmp[7] = (byte)username.length;
            for (int i1 = 0; i1 < username.length; i1++) {
                tmp[index] = username[i1];
                index++;
            }
            tmp[index] = 0x00;
            index++;
            tmp[index] = 0x05;
            index++;
            byte[] password_nonce = nonce.getBytes();
            tmp[index] = 0x00;
            index++;
            tmp[index] = (byte)password_nonce.length;
            index++;
            for (int i1 = 0; i1 < password_nonce.length; i1++) {
                tmp[index] = password_nonce[i1];
                index++;
            }
            tmp[index] = 0x00;
            index++;
            tmp[index] = 0x02;
            index++;
            ByteArray ba = new ByteArray(100);
            ByteArray buffer2 = new ByteArray(100);
            buffer2.append(nonce)
                    .append(UserPrefs.getUsername())
                    .append(UserPrefs.getPassword());
            ByteArrayCrypto.hash(ba,buffer2);
            byte[] userData = ba.getBytes();
            tmp[index] = 0x00;
            index++;
            tmp[index] = (byte)userData.length;
            index++;
            for (int i1 = 0; i1 < userData.length; i1++) {
                tmp[index] = userData[i1];
                index++;
            }
            tmp[index] = 0x00;
            index++;
            tmp[index] = 0x20;
            index++;
            byte[] contactData = contactNumber.getBytes();
            tmp[index] = 0x00;
            index++;
            tmp[index] = (byte)contactData.length;
            index++;
            for (int i1 = 0; i1 < contactData.length; i1++) {
                tmp[index] = contactData[i1];
                index++;
            }
            tmp[2] = (byte) ((index >> 8) & 0xFF);
            tmp[3] = (byte) (index & 0xFF);
            datagramPacket = new DatagramPacket(tmp, index);
            datagramPacket.setSocketAddress(sipProvider.serverAddress);
            sipProvider.sendPacket (datagramPacket);
        } else if (nonce==null && status==1) {
            if (BlockListQueries.isBlocked(unblockRequest.contactNumber)) {
                BlockListDao.unblockNumber(unblockRequest.contactNumber);
            }
            unblockStatusThread.interrupt();
        } else if (nonce==null && status==0){
            unblockStatusThread.interrupt();
        }

    }

    /**
     * The action strings are private, so intents the receiver reacts to can only be built through
     * these senders. The extra keys are public.
     */
    public static final class BlockBroadcaster {
        private static final String ACTION_CONTACT_BLOCK = "CONTACT_BLOCK_ACTION";
        private static final String ACTION_CONTACT_UNBLOCK = "CONTACT_UNBLOCK_ACTION";
        private static final String ACTION_GET_BLOCK_CONTACT_LIST = "GET_BLOCK_CONTACT_LIST_ACTION";
        public static final String BlockContactNumberExtra = "BLOCK_CONTACT_NUMBER_EXTRA";
        public static final String UnblockContactNumberExtra = "UNBLOCK_CONTACT_NUMBER_EXTRA";

        public static void sendBlockBroadcast(Context context, String number) {

            // The number travels as the extra that the receiver reads under
            // BlockContactNumberExtra.
            Intent intent = IntentFactory.create(ACTION_CONTACT_BLOCK,BlockContactNumberExtra,number);
            LocalBroadcaster.getInstance(context).sendBroadcast(intent);
        }

        public static void sendGetBlockListBroadcast(Context context) {
            // This intent carries no extra. The receiver starts a full list fetch for it.
            LocalBroadcaster.getInstance(context).sendBroadcast(new Intent(ACTION_GET_BLOCK_CONTACT_LIST));
        }

        public static void sendUnblockBroadcast(Context context, String number) {

            // The receiver reads the number back under UnblockContactNumberExtra.
            Intent intent = IntentFactory.create(ACTION_CONTACT_UNBLOCK,UnblockContactNumberExtra,number);
            LocalBroadcaster.getInstance(context).sendBroadcast(intent);
        }
    }
}
