/*
 * String helpers for fixed-width and text fields. They strip spaces or zero bytes from the ends
 * and pad a value to a width measured in GBK bytes. They also turn assorted time texts into
 * HH:mm:ss, remove every copy of a character, and split on a literal delimiter into trimmed
 * pieces.
 */
package sse.ngts.common.util;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * the class provides a series of method for the String
 */
public class StringUtil {
    private static final Logger log = Logger.getLogger(StringUtil.class);
    /**
     * fillCharCharacter counts a value's width in bytes of this charset; if the charset is
     * unsupported, the platform default is used.
     */
    public static final String DEFAULT_CHARSET = "GBK";

    public enum Align {LEFT, RIGHT}

    /**
     * null safe,Remove leading and trailing space, a space refers to ' '
     *
     * @param str
     * @return
     */
    public static String trimSpaceCharacter(String str) {
        // Only ' ' is removed, unlike String.trim, which drops every char up to space; "  a b  "
        // gives "a b", and the same instance is returned when nothing is trimmed.
        if (null == str || str.length() == 0) {
            return str;
        }
        int count = str.length();
        int offset = 0;
        char[] value = new char[count];
        str.getChars(0, count, value, 0);
        int len = count;
        int st = 0;
        while (st < len && value[offset + st] == ' ') {
            st++;
        }
        while (st < len && value[offset + len - 1] == ' ') {
            len--;
        }

        return (st > 0 || len < count) ? str.substring(st, len) : str;
    }

    /**
     * Strips leading and trailing zero bytes, then decodes with the platform default charset; {0,
     * 65, 0} gives "A", and an empty or all-zero array gives null.
     */
    public static String getStringFromTrimBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        int len = bytes.length;
        int st = 0;

        while (st < len && bytes[st] == 0) {
            st++;
        }
        while (st < len && bytes[len - 1] == 0) {
            len--;
        }
        if (st >= len) {
            return null;
        }
        if (st > 0 || len < bytes.length) {
            byte[] result = new byte[len - st];
            System.arraycopy(bytes, st, result, 0, result.length);
            return new String(result);
        } else {
            return new String(bytes);
        }
    }

    /**
     * fill the src with special char
     *
     * @param src   the original string
     * @param ch    the char to fill
     * @param len   result len
     * @param align right,left
     * @return align ch
     */
    public static String fillCharCharacter(String src, char ch, int len, Align align) {
        // The early return compares character count with len, but the pad count uses the GBK byte
        // length of the trimmed text. "12" padded RIGHT with '0' to 5 gives "00012", while two
        // Chinese characters (4 GBK bytes) padded to 6 get only 2 fill chars. A null align throws
        // only when padding is needed.
        if (src == null) {
            return null;
        }
        if (len <= 0) {
            return src;
        }
        src = src.trim();
        if (src.length() >= len) {
            return src;
        }

        int orginLength = 0;
        try {
            orginLength = src.getBytes(DEFAULT_CHARSET).length;
        } catch (UnsupportedEncodingException e) {
            log.error("Not support charsetName:" + StringUtil.DEFAULT_CHARSET);
            orginLength = src.getBytes().length;
        }
        if (align == Align.LEFT) {
            for (int i = orginLength; i < len; i++) {
                src = src + ch;
            }
        } else if (align == Align.RIGHT) {
            for (int i = 0; i < len - orginLength; i++) {
                src = ch + src;
            }
        } else {
            throw new IllegalArgumentException("Align is not support, align=" + align);
        }
        return src;

    }

    public static String getDiffPart(String message1, String message2) {
        return message1 + " VS " + message2;
    }
    
    /**
     * format time(input string). example: 1030 -> 10:30:00
     *
     * @param text, time string
     * @return formatted string
     */

    public static String formatTimeField(String text) {
        // With 3 to 6 digits, the first two are hours, and a shorter minutes or seconds part gets
        // a leading zero: "103" gives "10:03:00" and "10305" gives "10:30:05". Colon forms pad
        // each part, so "9:5" gives "09:05:00". Any other input gives "00:00:00".
        if (text.matches("[0-9]{3,6}")) {
            if (text.length() == 3) {
                return text.substring(0, 2) + ":0" + text.substring(2) + ":00";
            } else if (text.length() == 4) {
                return text.substring(0, 2) + ":" + text.substring(2) + ":00";
            } else if (text.length() == 5) {
                return text.substring(0, 2) + ":" + text.substring(2, 4) + ":0" + text.substring(4);
            } else if (text.length() == 6) {
                return text.substring(0, 2) + ":" + text.substring(2, 4) + ":" + text.substring(4);
            }
        } else if (text.matches("[0-9]{1,2}[:]{1}[0-9]{1,2}")) {
            String left = text.substring(0, text.indexOf(":"));
            String right = text.substring(text.indexOf(":") + 1);
            left = left.length() == 1 ? "0" + left : left;
            right = right.length() == 1 ? "0" + right : right;
            return left + ":" + right + ":00";
        } else if (text.matches("[0-9]{1,2}[:]{1}[0-9]{1,2}[:]{1}[0-9]{1,2}")) {
            String left = text.substring(0, text.indexOf(":"));
            String middle = text.substring(text.indexOf(":") + 1, text.lastIndexOf(":"));
            String right = text.substring(text.lastIndexOf(":") + 1);
            left = left.length() == 1 ? "0" + left : left;
            middle = middle.length() == 1 ? "0" + middle : middle;
            right = right.length() == 1 ? "0" + right : right;
            return left + ":" + middle + ":" + right;
        }
        return "00:00:00";
    }

    /**
     * Removes every occurrence of code, so "12-34-56" with '-' gives "123456".
     */
    public static String trimCode(String dateStr, char code) {
        char ch = ' ';
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < dateStr.length(); i++) {
            ch = dateStr.charAt(i);
            if (ch != code) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * The delimiter is matched literally, not as a regex. The first loop counts matches plus one
     * to size the array, and the second cuts and trims each piece, keeping empty ones. "a, b,,c"
     * split on "," gives ["a", "b", "", "c"].
     */
    public static String[] split(String str, String delimiter) {
        int size = 0;
        // Starting at minus the delimiter length makes the first search begin at index 0.
        int index = -delimiter.length();
        do {
            ++size;
            index = index + delimiter.length();
            index = str.indexOf(delimiter, index);
        } while (index != -1);

        String[] arr = new String[size];
        int beginIndex = 0;
        int endIndex = 0;
        for (int i = 0; i < size; i++) {
            endIndex = str.indexOf(delimiter, beginIndex);
            if (endIndex == -1) {
                arr[i] = str.substring(beginIndex).trim();
            } else {
                arr[i] = str.substring(beginIndex, endIndex).trim();
            }
            // When endIndex is -1 this is the last piece, so the resulting beginIndex is never
            // used.
            beginIndex = endIndex + delimiter.length();
        }
        return arr;
    }
}
