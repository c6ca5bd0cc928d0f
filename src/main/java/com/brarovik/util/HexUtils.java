/*
 * Converts between byte arrays and hexadecimal text and offers small string helpers for trimming,
 * padding, width counting and emptiness checks. Text is parsed by stripping spaces, checking that
 * an even number of hex digits remains, and folding each pair of digits into one byte; encoding
 * goes the other way, one byte at a time, with optional single spaces between bytes. Null input
 * generally yields null, and empty input yields an empty string.
 */
package com.brarovik.util;

import android.text.TextUtils;

public class HexUtils {
    public static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private static final char SPACES[] = { ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };

    /**
     * Only the low four bits pick the digit, so 0x3A gives 'A' and negative values still index
     * inside the table.
     */
    public static char toHexChar(int i) {
        return HEX_DIGITS[i & 0x0F];
    }

    public static String removeSpaces(String in) {
        if (null == in) {
            return null;
        }

        if (0 == in.length()) {
            return "";
        }

        StringBuffer out = new StringBuffer();
        int inSize = in.length();

        for (int i = 0; i < inSize; i++) {
            if (' ' != in.charAt(i)) {
                out.append(in.charAt(i));
            }
        }

        return out.toString();
    }

    /**
     * A negative where trims only the left, a positive one only the right, and zero trims both;
     * spaces and NUL characters both count as blanks, so "  ab\0 " with where 0 gives "ab".
     */
    public static String trimChars(String source, int where) {
        int begin = 0;
        int end = 0;
        int sourceLength = 0;

        if (null == source) {
            return null;
        }

        if (0 == source.length()) {
            return "";
        }

        sourceLength = source.length();
        for (begin = 0; begin < sourceLength; begin++) {
            if ((source.charAt(begin) != ' ') && (source.charAt(begin) != '\0'))
                break;
        }

        if (where < 0) {
            // Returns the source itself when nothing was trimmed, avoiding a copy.
            return 0 < begin ? source.substring(begin) : source;
        }

        // the right trim never passes the first kept character; trimming the right only, it may
        // reach the start of a string that holds nothing else
        for (end = sourceLength; end > (where > 0 ? 0 : begin); end--) {
            if ((source.charAt(end - 1) != ' ') && (source.charAt(end - 1) != '\0'))
                break;
        }

        if (where > 0) {
            return (end < source.length()) ? source.substring(0, end) : source;
        }

        return (0 < begin) || (end < source.length()) ? source.substring(begin, end) : source;
    }

    public static String bytesToString(byte[] b) {
        return null == b ? null : new String(b);
    }

    /**
     * Always returns exactly n characters: a longer input is cut, keeping its rightmost n
     * characters when left is true and its leftmost n otherwise, so pad("12345", 3, '0', true)
     * gives "345".
     */
    public static String pad(String s, int n, char padChar, boolean left) {
        if (null == s) {
            s = "";
        }
        int sl = s.length();
        if (sl >= n) {
            return left ? s.substring(sl - n, sl) : s.substring(0, n);
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0, count = n - s.length(); i < count; i++)
            sb.append(padChar);
        // Left padding puts the pad characters before the text, so padLeft("7", 3) gives "007";
        // otherwise the text goes first and padding follows.
        if (left)
            sb.append(s);
        else
            sb.insert(0, s);
        return sb.toString();
    }

    public static String padRight(String s, int n) {
        return HexUtils.pad(s, n, ' ', false);
    }

    public static String padLeft(String s, int n) {
        return HexUtils.pad(s, n, '0', true);
    }

    /**
     * Spaces are removed before validation, so "1F A0" and "1FA0" both decode to two bytes;
     * odd-length or non-hex input returns null.
     */
    public static byte[] hexToBytes(String in) {
        String line = "";
        int size = 0;
        byte[] ret = null;

        if (null == in) {
            return null;
        }

        line = removeSpaces(in);
        if (!isHexString(line, false)) {
            return null;
        }

        size = line.length();
        // Two hex digits make one byte, so the digit count is halved.
        size = size >> 1;
        ret = parseHex(line, 0, size);

        return ret;
    }

    /**
     * Reads 2 * n characters starting at start and fills a new n-byte array.
     */
    public static byte[] parseHex(String s, int start, int n) {
        byte[] ret = null;
        int j = 0;
        int shift = 0;

        ret = new byte[n];

        for (int i = 0, size = 2 * n; i < size; i++) {
            // even positions are the high nibble, odd positions the low nibble
            j = i % 2;
            shift = ((1 == j) ? 0 : 4);
            // Each digit is ORed into a zeroed byte, so "3C" builds 0x30 then 0x3C.
            ret[i >> 1] |= (Character.digit(s.charAt(i + start), 16)) << shift;
        }

        return ret;
    }

    private static void appendHexByte(StringBuffer sb, byte b) {
        // The arithmetic shift sign-extends a negative byte, but toHexChar keeps only the low
        // nibble, so 0xA0 still prints as "A0".
        sb.append(toHexChar((b >> 4)));
        sb.append(toHexChar(b));
    }

    /**
     * Writes data[start] first and then puts the separator before each later byte, so {0x1F, 0xA0}
     * with spaces gives "1F A0" with no trailing space.
     */
    public static String bytesToHex(byte[] data, int start, int end, boolean spaces) {
        StringBuffer result = null;

        if (null == data) {
            return null;
        }

        if (0 == data.length) {
            return "";
        }

        result = new StringBuffer();

        appendHexByte(result, data[start]);

        // The loop stops before index end, so end is an end index, not a count.
        for (int i = start + 1; i < end; i++) {
            if (spaces) {
                result.append(" ");
            }
            appendHexByte(result, data[i]);
        }

        return result.toString();
    }

    public static String toHexString(byte[] b, boolean spaces) {
        return null == b ? null
                : (spaces ? bytesToHex(b, 0, b.length, spaces) : bytesToHex(b, 0, b.length, false));
    }

    public static String bytesToHex(byte[] data) {
        if (null == data) {
            return null;
        }
        return bytesToHex(data, 0, data.length, true);
    }

    public static String byteToHex(byte data) {
        StringBuffer buf;
        buf = new StringBuffer();
        appendHexByte(buf, data);
        return buf.toString();
    }

    /**
     * Scans from the last character back; spaces are skipped only when spaces is true, and every
     * other character must be a hex digit in either case.
     */
    public static boolean isHexString(String s, boolean spaces) {
        int inSize = 0, count = 0;

        if ((null == s) || (0 == s.length())) {
            return false;
        }

        for (inSize = s.length(), count = 0; -- inSize >= 0;) {
            char c = s.charAt(inSize);
            if (' ' == c) {
                if (spaces) {
                    continue;
                }
                return false;
            }

            if (-1 == "1234567890abcdefABCDEF".indexOf(c)) {
                return false;
            }

            count++;
        }

        // Only an even number of hex digits is accepted, so "A B C" with spaces allowed fails with
        // three digits.
        return 0 == (count & 0x01) ? true : false;
    }

    /**
     * Counts characters from U+0391 through U+FFE5 as two columns and all others as one, so "a"
     * followed by one such character measures 3.
     */
    public static int displayWidth(String s) {
        int len = 0;
        String chineseRegex = "[\u0391-\uFFE5]";
        for (int i = 0; i < s.length(); i++) {
            String temp = s.substring(i, i + 1);
            if (temp.matches(chineseRegex)) {
                len += 2;
            } else {
                len += 1;
            }
        }
        return len;
    }

    public static int trimmedLength(CharSequence str) {
        // The emptiness check comes first so null input returns 0 instead of reaching
        // getTrimmedLength.
        return TextUtils.isEmpty(str) ? 0 : TextUtils.getTrimmedLength(str);
    }

    public static boolean isBlank(CharSequence str) {
        return HexUtils.trimmedLength(str) == 0;
    }

    /**
     * Stops at the first null or empty argument; with no arguments the loop never runs and the
     * result is false.
     */
    public static boolean anyEmpty(CharSequence... css) {
        for (CharSequence cs : css) {
            if (TextUtils.isEmpty(cs)) {
                return true;
            }
        }
        return false;
    }
}
