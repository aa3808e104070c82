/*
 * Checks values for null and emptiness. A string counts as valid only if it is non-blank after
 * trim. Arrays, collections and maps count when they are non-null and non-empty. For String[][]
 * only the outer length is checked, so {{}} counts as valid.
 */
package sse.ngts.common.util;

import java.util.Collection;
import java.util.Map;

public class ValidityUtil {
    public static final String EMPTY_STRING = "";

    public static boolean isValid(String string) {
        // trim drops every char up to space, so "   " and "\t" are both invalid.
        return null != string && !"".equals(string.trim());
    }


    public static boolean isValid(Collection<?> list) {
        return null != list && !list.isEmpty();
    }

    public static boolean isValid(String[] array) {
        return null != array && array.length > 0;
    }

    public static boolean isValid(long[] array) {
        return null != array && array.length > 0;
    }

    public static boolean isValid(int[] array) {
        return null != array && array.length > 0;
    }

    public static boolean isValid(byte[] array) {
        return null != array && array.length > 0;
    }

    public static boolean isValid(char[] array) {
        return null != array && array.length > 0;
    }

    public static boolean isValid(String[][] array) {
        return null != array && array.length > 0;
    }

    public static boolean isValid(Map map) {
        return null != map && map.keySet().size() > 0;
    }
}
