/*
 * Static decoders for the transfer packet format. Byte 0 is the payload type (1 to 6) and bytes
 * 1–2 are the big-endian payload length. From offset 3, data packets carry type-length-value
 * fields and ack-confirmation packets carry a bare sequence id. Callers read the type and length
 * first and pass them to parseDataPacket or parseAckConfirmation; no state is kept.
 */
package app.filetransfer;

import timber.log.Timber;

public final class PacketParser {

  public static int parsePayloadLength(byte[] buf) {
    if (buf.length < 3) {
      return 0;
    }
    // Big-endian: buf[1]=0x01 and buf[2]=0x2c give 256+44=300. Buffers shorter than 3 bytes return
    // 0.
    int payloadLength = (((buf[1] & 0xff) << 8) | (buf[2] & 0xff));
    Timber.d("Payload Length : " + payloadLength);
    return payloadLength;
  }

  public static int parsePayloadType(byte[] buf) {
    if (buf.length == 0) {
      // -101 marks both an empty buffer and an unknown type byte.
      return -101;
    }
    int payloadType = buf[0] & 0xff;
    boolean invalidPayloadType = payloadType != 1 && payloadType != 2 && payloadType != 3 && payloadType != 4 && payloadType != 5 && payloadType != 6;
    if (invalidPayloadType) {
      Timber.d("Payload type not valid");
      payloadType = -101;
    } else {
      Timber.d("Payload type :" + (payloadType == 1 ? "PAYLOAD_TYPE_DATA" :
          payloadType == 2 ? "PAYLOAD_TYPE_ACK_DATA" :
              payloadType == 3 ? "PAYLOAD_TYPE_ASK" :
                  payloadType == 4 ? "PAYLOAD_TYPE_ECHO" :
                      payloadType == 5 ? "PAYLOAD_TYPE_CONFIRMATION" :
                          payloadType == 6 ? "PAYLOAD_TYPE_ACK_CONFIRMAIION" :
                              null));
    }
    return payloadType;
  }

  public static FileReceiver.Chunk parseDataPacket(int payloadLength, byte[] buf) {
    Timber.d("*******************Parsing DATA Packet********************");
    int dataPointer = 3;
    byte[] data = null;
    // Fields are bounded by the smaller of the declared length and the array, so a short read
    // never indexes past the buffer.
    int DataLength = Math.min(payloadLength, buf.length);
    int sequenceId = 0; //when seqID is not available assume id 0
    // Each field needs a 3-byte header: one type byte and two big-endian length bytes.
    while (dataPointer + 3 <= DataLength) {
      int typePointer = buf[dataPointer] & 0xff;
      dataPointer += 1;
      int lengthPointer = ((buf[dataPointer] & 0xff) << 8) | (buf[dataPointer + 1] & 0xff);
      dataPointer += 2;
      // E.g. with DataLength 20 and the pointer at 6 after a header, a length of 16 exceeds the 14
      // bytes left, so parsing stops and keeps what was already read.
      if (lengthPointer > DataLength - dataPointer) {
        Timber.d("Data packet field length exceeds packet size");
        break;
      }
      switch (typePointer) {
        case 1:
          if (lengthPointer == 2) {
            // two-byte sequence id
            sequenceId = ((buf[dataPointer] & 0xff) << 8) | (buf[dataPointer + 1] & 0xff);
            dataPointer += 2;
          } else if (lengthPointer == 4) {
            // four-byte sequence id, top bit masked off
            sequenceId = ((buf[dataPointer] & 0x7f) << 24) | ((buf[dataPointer + 1] & 0xff) << 16) | ((buf[dataPointer + 2] & 0xff) << 8) | (buf[dataPointer + 3] & 0xff);
            dataPointer += 4;
          }
          Timber.d("Data packet sequence ID : " + sequenceId);

          break;

        case 2:
          // data
          data = new byte[lengthPointer];
          System.arraycopy(buf, dataPointer, data, 0, lengthPointer);
          dataPointer += lengthPointer;
          Timber.d("Data packet  Data length : " + lengthPointer);
          break;

        case 3:
          // MD5
          Timber.d("Data packet  MD5 String : " + new String(buf, dataPointer, lengthPointer));
          dataPointer += lengthPointer;
          break;

      }
    }
    FileReceiver.Chunk chunk = new FileReceiver.Chunk();
    // The sequence id is returned in the chunk's size field; data stays null if no type-2 field
    // was seen.
    chunk.size = sequenceId;
    chunk.data = data;
    return chunk;
  }

  // reads a four-byte sequence id at offset, top bit masked off
  public static int parseLongSequenceId(byte[] buf, int offset) {
    if (offset < 0 || offset > buf.length - 4) {
      return 0;
    }
    // Masking the top bit keeps the result non-negative: bytes ff ff ff ff give 0x7fffffff.
    // Offsets that leave fewer than 4 bytes return 0.
    return ((buf[offset] & 0x7f) << 24) | ((buf[offset + 1] & 0xff) << 16) | ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
  }

  public static int parseAckConfirmation(int payloadLength, byte[] buf) {
    int confirmedSeqId = 0;
    // The id width comes from the payload length minus the 3-byte header: a payload of 5 gives a
    // 2-byte id and 7 gives a 4-byte id. Any other length, or a buffer too short for the width,
    // returns 0.
    int sequenceIdLength = payloadLength - 3;
    if (sequenceIdLength == 2 && buf.length >= 5) {
      confirmedSeqId = ((buf[3] & 0xff) << 8) | (buf[4] & 0xff);
    } else if (sequenceIdLength == 4 && buf.length >= 7) {
      // four-byte sequence id, top bit masked off
      confirmedSeqId = ((buf[3] & 0x7f) << 24) | ((buf[3 + 1] & 0xff) << 16) | ((buf[3 + 2] & 0xff) << 8) | (buf[3 + 3] & 0xff);
    }
    Timber.d("*************Parsing ACK_CONFIRMATION Packet**************");
    Timber.d("Ack Confirmation packet sequenceId length :" + sequenceIdLength + "\n" + "Ack Confirmation packet sequenceId :" + confirmedSeqId);
    return confirmedSeqId;
  }
}
