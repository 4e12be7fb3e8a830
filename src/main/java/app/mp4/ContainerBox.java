/*
 * Box made only of child boxes. Its size is the children's total plus a header. Writing emits the
 * header from buildHeader and then each child through writeBoxes.
 */
package app.mp4;

import isoparser.IsoBox;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public class ContainerBox extends BoxList implements IsoBox {
    public String type;

    public ContainerBox(String type) {
        this.type = type;
    }

    @Override
    public void writeBox(WritableByteChannel channel) throws IOException {
        channel.write(buildHeader());
        writeBoxes(channel);
    }

    @Override
    public long getSize() {
        long totalSize = totalSize();
        // Example: children totalling 100 bytes give 108. Once the total plus 8 reaches 2^32,
        // another 8 bytes are added for the 64-bit size field.
        return totalSize + ((totalSize + 8 >= 4294967296L ? 1 : 0) * 8) + 8;
    }

    public final ByteBuffer buildHeader() {
        ByteBuffer header;
        // The header is 8 bytes, or 16 when the size needs the 64-bit field.
        int headerLength = 8 + (getSize() >= 4294967296L ? 8 : 0);
        byte[] bytes = new byte[headerLength];
        if (getSize() >= 4294967296L) {
            // A size field of 1 (bytes 0 to 3 are 0, 0, 0, 1) signals a 64-bit size at offset 8,
            // after the type.
            bytes[3] = 1;
            // The type bytes come from getBytes with the default charset, so the type must encode
            // to at least four bytes.
            bytes[4] = this.type.getBytes()[0];
            bytes[5] = this.type.getBytes()[1];
            bytes[6] = this.type.getBytes()[2];
            bytes[7] = this.type.getBytes()[3];
            header = ByteBuffer.wrap(bytes);
            ((Buffer) header).position(8);
            header.putLong(getSize());
        } else {
            bytes[4] = this.type.getBytes()[0];
            bytes[5] = this.type.getBytes()[1];
            bytes[6] = this.type.getBytes()[2];
            bytes[7] = this.type.getBytes()[3];
            // putInt fills bytes 0 to 3 with the size and leaves the type at bytes 4 to 7
            // untouched.
            header = ByteBuffer.wrap(bytes).putInt((int) getSize());
        }
        // The large branch leaves the position at 16, so rewinding is needed for the channel to
        // write the whole header.
        header.rewind();
        return header;
    }

    @Override
    public final void onAdded() {
    }
}
