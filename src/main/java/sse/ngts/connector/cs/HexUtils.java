package sse.ngts.connector.cs;

/**
 * Two 256-entry tables map each unsigned byte to its high and low hex digit, e.g. 0x3C gives '3'
 * and 'C'.
 */
public class HexUtils {
    private static final byte[] highDigits;
    private static final byte[] lowDigits;

    static {
        byte[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F' };
        byte[] high = new byte[256];
        byte[] low = new byte[256];
        for (int i = 0; i < 256; i++) {
            high[i] = digits[i >>> 4];
            low[i] = digits[i & 0x0F];
        }
        highDigits = high;
        lowDigits = low;
    }

    /**
     * Convert the specified byte[] to uppercase Hex string
     *
     * @param  ba   byte[] data
     * @return String
     */
    public static String byteArrayToHex(byte[] ba) {
        if (ba == null)
            return "";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ba.length; i++) {
            // Masking turns negative bytes into 128..255 so they can index the tables; byte -1
            // becomes 255 and prints "FF".
            int iTemp = ba[i] & 0xFF;
            sb.append((char)highDigits[iTemp]);
            sb.append((char)lowDigits[iTemp]);

        }
        return sb.toString();
    }

    /**
     * Convert the specified byte[] to uppercase Hex string
     *
     * @param  ba   byte[] data
     * @param  offset   The offset in the data
     * @param  length   The length of the data
     * @return String
     */
    public static String byteArrayToHex(byte[] ba, int offset, int length) {
        if (ba == null || offset < 0 || length < 0)
            return "";

        int baLen = ba.length;
        // Returns "" for any out-of-range request, and also for offset 0 on an empty array.
        if (offset >= baLen || offset + length > baLen)
            return "";

        StringBuffer sb = new StringBuffer();
        for (int i = offset; i < offset + length; i++) {
            int iTemp = ba[i] & 0xFF;
            sb.append((char)highDigits[iTemp]);
            sb.append((char)lowDigits[iTemp]);

        }
        return sb.toString();
    }
}
