/*
 * Defines the field layout table for ISO 8583 messages. Entry 0 covers the message type, entry 1
 * the bitmap, and entries 2 to 64 the numbered data fields. Each entry is a FieldBase built from
 * the field number, a short value and a byte value.
 */
package com.brarovik.fuyou.iso8583;

public class FieldSpecs {
    /**
     * The table has 65 entries, and each entry's first argument equals its own array position, so
     * a field number can be used directly as an index. Only entries 1, 52 and 64 take byte 0, and
     * each of those also takes short 64. The array is public, static and not final, so any change
     * to it through any reference is seen by every reader.
     */
    static public FieldBase[] fieldSpecs = {
            //msg_type
            new FieldBase(0, (short) 4, (byte) 4),
            // bit map
            new FieldBase(1, (short) 64, (byte) 0),
            new FieldBase(2, (short) 19, (byte) 5),
            new FieldBase(3, (short) 6, (byte) 4),
            new FieldBase(4, (short) 12, (byte) 4),
            new FieldBase(5, (short) 12, (byte) 4),
            new FieldBase(6, (short) 12, (byte) 4),
            new FieldBase(7, (short) 10, (byte) 4),
            new FieldBase(8, (short) 8, (byte) 4),
            new FieldBase(9, (short) 8, (byte) 4),
            new FieldBase(10, (short) 8, (byte) 4),
            new FieldBase(11, (short) 6, (byte) 4),
            new FieldBase(12, (short) 6, (byte) 4),
            new FieldBase(13, (short) 4, (byte) 4),
            new FieldBase(14, (short) 4, (byte) 4),
            new FieldBase(15, (short) 4, (byte) 4),
            new FieldBase(16, (short) 4, (byte) 4),
            new FieldBase(17, (short) 4, (byte) 4),
            new FieldBase(18, (short) 4, (byte) 4),
            new FieldBase(19, (short) 3, (byte) 4),
            new FieldBase(20, (short) 3, (byte) 4),
            new FieldBase(21, (short) 3, (byte) 4),
            new FieldBase(22, (short) 3, (byte) 4),
            new FieldBase(23, (short) 3, (byte) 4),
            new FieldBase(24, (short) 3, (byte) 4),
            new FieldBase(25, (short) 2, (byte) 4),
            new FieldBase(26, (short) 2, (byte) 4),
            new FieldBase(27, (short) 1, (byte) 4),
            new FieldBase(28, (short) 8, (byte) 4),
            new FieldBase(29, (short) 8, (byte) 4),
            new FieldBase(30, (short) 8, (byte) 4),
            new FieldBase(31, (short) 8, (byte) 4),
            new FieldBase(32, (short) 11, (byte) 5),
            new FieldBase(33, (short) 11, (byte) 5),
            new FieldBase(34, (short) 28, (byte) 5),
            //35 2磁
            new FieldBase(35, (short) 37, (byte) 5),
            //36 三磁
            new FieldBase(36, (short) 104, (byte) 6),
            new FieldBase(37, (short) 12, (byte) 8),
            new FieldBase(38, (short) 6, (byte) 8),
            //39 应答码
            new FieldBase(39, (short) 2, (byte) 8),
            new FieldBase(40, (short) 3, (byte) 8),
            new FieldBase(41, (short) 8, (byte) 12),
            new FieldBase(42, (short) 15, (byte) 12),
            new FieldBase(43, (short) 40, (byte) 12),
            new FieldBase(44, (short) 25, (byte) 13),
            new FieldBase(45, (short) 76, (byte) 13),
            new FieldBase(46, (short) 999, (byte) 14),
            new FieldBase(47, (short) 999, (byte) 14),
            new FieldBase(48, (short) 999, (byte) 6),
            new FieldBase(49, (short) 3, (byte) 8),
            new FieldBase(50, (short) 3, (byte) 8),
            new FieldBase(51, (short) 3, (byte) 8),
            //52 密码
            new FieldBase(52, (short) 64, (byte) 0),
            new FieldBase(53, (short) 16, (byte) 4),
            new FieldBase(54, (short) 120, (byte) 10),
            new FieldBase(55, (short) 999, (byte) 14),
            new FieldBase(56, (short) 999, (byte) 14),
            new FieldBase(57, (short) 999, (byte) 14),
            new FieldBase(58, (short) 999, (byte) 14),
            new FieldBase(59, (short) 999, (byte) 14),
            new FieldBase(60, (short) 999, (byte) 6),
            new FieldBase(61, (short) 999, (byte) 6),
            new FieldBase(62, (short) 999, (byte) 14),
            new FieldBase(63, (short) 999, (byte) 14),
            new FieldBase(64, (short) 64, (byte) 0),
    };


}
