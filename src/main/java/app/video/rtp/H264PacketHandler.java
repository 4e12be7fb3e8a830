/*
 * Rebuilds H.264 frames from RTP packets by reading the NAL unit type of the bytes after the
 * 12-byte RTP header. SPS and PPS units are kept for later. Slice units of types 1 and 5 are
 * collected in a NalUnitBuffer until the marker bit. FU-A fragments are collected in a FrameBuffer
 * until every sequence number from start to end is present, and then rejoined into one NAL unit.
 * Other types are ignored. Finished frames get the RTP timestamp, but they reach the player, and
 * start it with the parameter sets, only after both SPS and PPS have arrived.
 */
package app.video.rtp;

import com.elvalio.itelmobiledialer.video.encoding.H264ParameterSets;
import com.elvalio.itelmobiledialer.video.encoding.NalUnit;
import com.elvalio.itelmobiledialer.video.player.VideoFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.net.SocketException;

import payload.PayloadFragment;

import timber.log.Timber;

public final class H264PacketHandler extends RtpPacketReceiver {
    public NalUnitBuffer nalBuffer;
    public NalUnit currentNal = null;
    public PayloadFragment current = null;
    public FrameBuffer fragmentBuffer;
    public VideoFrame frame = null;

    public NalUnit spsUnit = null, ppsUnit = null;
    /**
     * This counts FU-A frames built without parameter sets since the last frame that carried them.
     */
    public int fallbackCount = 0;

    public H264PacketHandler(VideoPlayer instance) throws SocketException {
        videoPlayer = instance;
        nalBuffer = new NalUnitBuffer();
        fragmentBuffer = new FrameBuffer();
        spsUnit = null;
        ppsUnit = null;
        Timber.d("Received created");
    }

    @Override
    public final void handlePacket(byte[] payload) {
        // The NAL unit is taken from the bytes that follow the 12-byte RTP header.
        currentNal = new NalUnit(payload, 12, this.packetLength - 12);

        int type = currentNal.getType();

        Timber.d("Received FrameType is " + type + ", seq no: " + this.sequenceNumber + " timestamp : " + this.timestamp);

        switch (type) {
            case 0:
                return;
            case 7: // SPS
                Timber.i("SPS received");
                // Only the latest SPS and PPS are kept, and both must be non-null before any frame
                // is queued.
                spsUnit = currentNal;

                return;
            case 8: // PPS
                Timber.i("PPS received");
                ppsUnit = currentNal;

                return;
            case 24: // STAP-A
                // The aggregated units inside STAP-A packets are not unpacked, so the whole packet
                // is dropped.
                Timber.e("STAP-A 24 packet received");
                return;
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:

            case 25:
            case 26:
            case 27:
            case 29:
            case 30:
            case 31:
                Timber.w(type + " type packet received. ignoring..");
                return;

            case 5: // IDR slice
            case 1: { // non-IDR slice
                Timber.i("NAL type : " + type);

                // With all 400 slots used and no marker seen, every collected unit and the IDR
                // flag are discarded.
                if (nalBuffer.count >= nalBuffer.units.length || nalBuffer.count >= nalBuffer.seqNumbers.length) {
                    // Buffer full without a complete frame; drop what has been collected
                    nalBuffer.count = 0;
                    nalBuffer.idrFrame = false;
                }

                if (type == 5) {
                    // A single IDR slice marks the whole access unit as IDR for the parameter-set
                    // choice below.
                    nalBuffer.idrFrame = true;
                }

                nalBuffer.units[nalBuffer.count] = currentNal;
                nalBuffer.seqNumbers[nalBuffer.count] = this.sequenceNumber;
                nalBuffer.count++;

                // Keep units ordered by ascending sequence number
                int f = nalBuffer.count-1;
                while (f > 0) {
                    // The short cast keeps ordering across 16-bit wraparound, so 65535 stays ahead
                    // of 0, while 12 followed by 11 is swapped.
                    if ((short) (nalBuffer.seqNumbers[f-1] - nalBuffer.seqNumbers[f]) > 0) {
                        NalUnit tempUnit = nalBuffer.units[f-1];
                        nalBuffer.units[f-1] = nalBuffer.units[f];
                        nalBuffer.units[f] = tempUnit;
                        nalBuffer.seqNumbers[f-1] ^= nalBuffer.seqNumbers[f];
                        nalBuffer.seqNumbers[f] ^= nalBuffer.seqNumbers[f-1];
                        nalBuffer.seqNumbers[f-1] ^= nalBuffer.seqNumbers[f];
                        f--;
                    }
                    else
                        break;
                }

                // The marker bit closes the access unit, and until it arrives units are only
                // stored.
                if (!isMarkerSet()) {
                    return;
                }

                // All buffered units have consecutive sequence numbers
                boolean allReceived = true;
                // The result is only logged, and the frame is built whether or not a gap is found.
                for (int i = 1; i < nalBuffer.count; ++i) {
                    if (nalBuffer.seqNumbers[i] != nalBuffer.seqNumbers[i-1]+1) {
                        allReceived = false;
                        break;
                    }
                }

                Timber.i("nalUnitBuffer.isAllframesReceived(): " + allReceived);

                // Copying exactly count units leaves out stale entries in the 400-slot array
                // beyond count.
                NalUnit[] allNalWithoutCodecBuffer = new NalUnit[nalBuffer.count];
                System.arraycopy(nalBuffer.units, 0, allNalWithoutCodecBuffer, 0, allNalWithoutCodecBuffer.length);

                // IDR access units carry SPS and PPS into the frame when both are known, and
                // otherwise the slices are sent alone.
                if (nalBuffer.idrFrame && spsUnit != null && ppsUnit != null) {
                    NalUnit[] allNal = new NalUnit[nalBuffer.count];
                    System.arraycopy(nalBuffer.units, 0, allNal, 0, allNal.length);
                    frame = new VideoFrame(allNal, spsUnit, ppsUnit);
                } else
                    frame = new VideoFrame(allNalWithoutCodecBuffer);

                frame.presentationTime = 0;

                // Clearing count and the flag starts the next access unit, and the old entries are
                // overwritten as new units arrive.
                nalBuffer.count = 0;
                nalBuffer.idrFrame = false;
            }
            break;

            case 28: // FU-A
                Timber.i("NAL type : " + type);
                // Byte 13 is the FU header, where 0x80 is the start bit and 0x40 the end bit: 0x85
                // gives start 1 and end 0, while 0x45 gives start 0 and end 1.
                int startBit = (payload[13] & 0x80) >> 7 & 1;

                int endBit = (payload[13] & 0x40) >> 6 & 1;

                // Fragments of a different RTP timestamp belong to another NAL unit and cannot be
                // joined with this one.
                if (this.timestamp != fragmentBuffer.timestamp) {
                    // timestamp changed, so, the old data is now invalid data.
                    fragmentBuffer.reset();
                }

                if (startBit == 1) {
                    // Rebuild the NAL header from the FU indicator and FU header
                    byte[] startFrag = new byte[this.packetLength - (12 + 2) + 1];
                    // The rebuilt header takes the top three bits of byte 12 and the low five of
                    // byte 13: 0x7C and 0x85 give 0x60 + 0x05 = 0x65, and the array has one byte
                    // for this header plus the payload after the two FU bytes.
                    startFrag[0] = (byte) ((payload[12] & 0xE0) + (payload[13] & 0x1F));
                    System.arraycopy(payload, 14, startFrag, 1, this.packetLength - 14);
                    current = new PayloadFragment(startFrag);
                    current.first = true;
                    Timber.d("received first fragment");
                }
                else {
                    // Middle and end fragments add only the bytes after the FU indicator and
                    // header.
                    current = new PayloadFragment(payload, 14, this.packetLength - 14);
                    if (endBit == 1)
                        current.last = true;
                }
                fragmentBuffer.insert(current, this.sequenceNumber);
                // The timestamp is stored after the insert, so the next packet is compared with
                // the one just buffered.
                fragmentBuffer.timestamp = this.timestamp;

                // The unit is complete when count equals the inclusive span from startSeq to
                // endSeq under 16-bit wrap: start 65534 and end 1 give (1 - 65534) & 0xFFFF = 3,
                // plus 1, so 4 fragments.
                if (!(fragmentBuffer.count == ((fragmentBuffer.endSeq - fragmentBuffer.startSeq) & 0xFFFF) + 1
                        && fragmentBuffer.hasStart && fragmentBuffer.hasEnd)) {
                    return;
                }

                Timber.i("received all fragments");
                byte[] assembledData = fragmentBuffer.assemble();
                NalUnit wholeNal = new NalUnit(assembledData);

                Timber.d("FrameType is fragmented " + wholeNal.getType() + ".");

                // A reassembled IDR unit is framed with SPS and PPS and restarts the fallback
                // count.
                if (wholeNal.getType() == 5 && spsUnit != null && ppsUnit != null) {
                    frame = new VideoFrame(wholeNal, spsUnit, ppsUnit);
                    fallbackCount = 0;
                } else if (fallbackCount > 15 && spsUnit != null && ppsUnit != null) {
                    frame = new VideoFrame(wholeNal, spsUnit, ppsUnit);
                    fallbackCount = 0;
                } else {
                    byte[] data = wholeNal.getNalUnitData();
                    // A non-IDR unit without parameter sets becomes a type 1 frame built from its
                    // raw data.
                    frame = new VideoFrame(data, 1);
                    fallbackCount++;
                }
                frame.presentationTime = 0;

                fragmentBuffer.reset();
                break;
            default: {
                return;
            }
        }

        if (frame != null) {
            // Frames whose type is 4 are neither queued nor used to start the player.
            if (frame.type == 4) return;

            frame.rtpTimestamp = this.timestamp;

            // Frames built before both parameter sets have arrived are dropped.
            if (spsUnit != null && ppsUnit != null)
                videoPlayer.addFrame(frame);
            Timber.d("VideoPlayer.isPlaying " + VideoPlayer.isPlaying);
            if (!VideoPlayer.isPlaying) {
                if (spsUnit != null && ppsUnit != null) {
                    H264ParameterSets params = new H264ParameterSets(spsUnit, ppsUnit);
                    // The player gets the parameter sets before startPlayer runs.
                    videoPlayer.parameterSets = params;
                    startPlayer();
                    Timber.d("isPlaying is " + VideoPlayer.isPlaying + ". Starting Video Player");
                }
            }
        }
    }

}
