package com.brarovik.fuyou.iso8583;

import com.brarovik.fuyou.app.ByteConstants;
import com.brarovik.util.ActionIndexer;

public class IsoMessage implements ByteConstants {
    protected byte[] bitmap;               // has bit flag to indicate who's present
    /**
     * append and read share this offset. Call setPosition before switching from building to
     * parsing.
     */
    protected short position;        // current offset in parse array
    protected byte[] buffer;
    protected FieldBase[] fieldSpecs;

    public IsoMessage() {
        bitmap = new byte[128];
        buffer = new byte[2048];
        position = 0;
    }

    //buffer追加内容
    public void append(byte[] input, int offset, int length) {
        System.arraycopy(input, offset, buffer, position, length);
        position += length;
    }

    //从buffer出参内容
    public void read(byte[] output, int offset, int length) {
        System.arraycopy(buffer, position, output, offset, length);
        position += length;
    }

    //获取buffer的内容
    public byte[] getBuffer() {
        return buffer;
    }

    public void setPosition(short i) {
        position = i;
    }

    public void clearBitmap() {
        // clear the bitmap
        ActionIndexer.fill((byte) 0, bitmap);
    }

    //获取offset
    public int getPosition() {
        return position;
    }

    /**
     * Writes the bitmap bytes straight into the buffer: index 20 to 27, or 63 to 70 when
     * TpduOffset is set. position does not move.
     */
    public void buildBitmap(boolean withMac, boolean TpduOffset) {

        /*
         * pack the first 64 bitmap flags into 8 bytes, shifted by one entry
         */
        int v, m, ri = -1;
		/*msg_type + bitmap*/
        for (int i = 0; i < 8; i++) {
            // bitmap[k] lands on bit k+1, counting from the top bit of byte 0, and that top bit is
            // never filled from bitmap. Example: bitmap[2] set gives byte 0 = 0x10. Entries past
            // index 62 are ignored.
            for (m = 128, v = 0; m > 0; ri++, m >>>= 1) {
                if (0 <= ri && (0 != bitmap[ri]))
                    v |= m;
            }
            // bitmap bytes follow the header and the 2 byte message type
            buffer[(18 + (TpduOffset ? 43 : 0)) + 2 + i] = (byte) (v & 0xFF);
        }

        // mark the lowest bit of the last bitmap byte
        if (withMac)
            buffer[(18 + (TpduOffset ? 43 : 0)) + 2 + 7] |= 1;

    }
}
