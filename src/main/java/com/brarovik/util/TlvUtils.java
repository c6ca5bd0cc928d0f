/*
 * Searches a flat sequence of tag-length-value records, each with a tag of the same width as the
 * one sought, and returns a copy of the first matching value. Lengths use a short form (one byte,
 * high bit clear) or a long form (0x80 plus a count of big-endian length bytes, at most four). A
 * record that runs past the end of the data, or a search that finds no match, gives null.
 */
package com.brarovik.util;

import java.util.Arrays;

public class TlvUtils {
 /**
  * Reads the bytes as an unsigned big-endian number, so {0x01, 0x00} gives 256.
  */
 private static int bytesToInt(byte[] input) {
            long result = 0;
            for (int i = 0; i < input.length; i++) {
                result = result * 256 + (input[i] & 0xFF);
            }

            return (int) result;
        }
    public static byte[] findTlvValue(byte[] data, byte[] tag) {
        byte[] atag = new byte[tag.length];
        byte[] ret = null;
        int offset = 0;
        int valueLength = 0;


        if ((data == null) || (tag == null) ||
                (data.length <= tag.length)) {
            return null;
        }

        while (offset < data.length) {

            // tag and at least one length byte must be present
            if (tag.length >= data.length - offset) {
                return null;
            }

            // copy tag
            System.arraycopy(data, offset , atag, 0, tag.length);
            offset = offset + tag.length;

            // get length
            if((data[offset] & 0x80) != 0)
            {
                // The low seven bits count the length bytes that follow, so 0x82 announces two
                // bytes such as 0x01 0x00 for a length of 256.
                int lengthSize = data[offset] & 0x7f;
                offset ++;
                if (lengthSize > 4 || lengthSize > data.length - offset) {
                    return null;
                }
                byte[] length = Arrays.copyOfRange(data, offset, offset + lengthSize);
                valueLength = TlvUtils.bytesToInt(length);
                offset = offset + lengthSize;

            }else{
                valueLength = data[offset];
                offset ++;
            }

            // A value that would run past the end of data aborts the whole search, so nothing
            // after a malformed record is looked at.
            if (valueLength < 0 || valueLength > data.length - offset) {
                return null;
            }

            // found data ?
            if (Arrays.equals(atag, tag)) {
                // A matching tag ends the search; otherwise offset skips this value to reach the
                // next record's tag.
                ret = Arrays.copyOfRange(data, offset, offset + valueLength);
                break;
            } else {
                // if not, try next
                offset = offset + valueLength;
            }
        }

        return ret;
    }
}
