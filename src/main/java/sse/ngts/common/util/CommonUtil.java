/*
 * Static helpers for reflection and common value handling. They cover finding a value's index in
 * an array, checking whether an object's class or superclasses match a class, and checking an
 * interface by name through the whole type hierarchy. They also turn null into empty text,
 * capitalize a first letter, decode bytes with a charset fallback, and call bean getters and
 * setters by property name. The getter and setter helpers build the method name as get/set plus
 * the capitalized field name, then call it through reflection.
 */
package sse.ngts.common.util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class CommonUtil {
    private static final Logger log = Logger.getLogger(CommonUtil.class);

    /**
     * Returns the index of the first element equal to target, or -1 for a null array or a null or
     * empty target; null elements never match because equals is called on target.
     */
    public static int isInTheArray(String[] arr, String target) {
        if (null == arr || target == null || target.length() <= 0) {
            return -1;
        }
        for (int i = 0; i < arr.length; i++) {
            if (target.equals(arr[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * judge whether target is in the arr,if so return the corresponding index in the arr,or return -1
     *
     * @param arr
     * @param target
     * @return index
     */
    public static int isInTheArray(int[] arr, int target) {
        if (arr == null) {
            return -1;
        }
        for (int i = 0; i < arr.length; i++) {
            if (target == arr[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when c is the runtime class of o or one of its superclasses; isSameClass walks
     * getSuperclass until it reaches null. For example, an ArrayList tested against AbstractList
     * gives true, but interfaces never match because getSuperclass does not report them.
     */
    public static boolean isClass(Object o, Class<?> c) {
        if (null == o || null == c) {
            throw new IllegalArgumentException(
                    "The param is null");
        }
        if (o.getClass() == c) {
            return true;
        } else {
            return isSameClass(o.getClass().getSuperclass(), c);
        }
    }

    private static boolean isSameClass(Class<?> targetClass, Class<?> c) {
        if (null == targetClass) {
            return false;
        }
        if (targetClass == c) {
            return true;
        }
        return isSameClass(targetClass.getSuperclass(), c);
    }

    /**
     * Compares fully qualified names: each direct interface, then its superinterfaces recursively,
     * then the same search repeated on the superclass chain, so an interface inherited from an
     * ancestor class is found.
     */
    public static boolean isInterface(Class<?> c, String szInterface) {
        if (null == c || null == szInterface) {
            throw new IllegalArgumentException(
                    "The param is null");
        }

        Class<?>[] face = c.getInterfaces();
        for (int i = 0, j = face.length; i < j; i++) {
            if (face[i].getName().equals(szInterface)) {
                return true;
            } else {
                Class<?>[] face1 = face[i].getInterfaces();
                for (int x = 0; x < face1.length; x++) {
                    if (face1[x].getName().equals(szInterface)) {
                        return true;
                    } else if (isInterface(face1[x], szInterface)) {
                        return true;
                    }
                }
            }
        }
        if (null != c.getSuperclass()) {
            return isInterface(c.getSuperclass(), szInterface);
        }

        return false;
    }

    public static String convertNullToEmpty(String str) {
        if (null == str) {
            return "";
        }
        return str;
    }

    public static String convertNullToEmpty(Object o) {
        if (null == o) {
            return "";
        }
        return o.toString();
    }

    /**
     * Only the first character changes: "abc" becomes "Abc", while null and "" are returned
     * unchanged.
     */
    public static String convertFirstLetterToUpperCase(String original) {
        if (null == original) {
            return null;
        }
        if (original.length() == 0) {
            return original;
        }
        if (original.length() == 1) {
            return original.toUpperCase();
        }
        return original.substring(0, 1).toUpperCase() +
                original.substring(1);
    }

    /**
     * The getter name is "get" plus the capitalized field, so "price" looks up the public no-arg
     * getPrice; an is-prefixed getter is never tried. A null model, blank name, missing method or
     * failing call all log and return null, so null cannot tell a failure from a null property.
     */
    public static Object getValueByField(Object model, String fieldName) {
        if (null == model || !ValidityUtil.isValid(fieldName)) {
            return null;
        }
        String getterName = "";
        if (fieldName.length() == 1) {
            getterName = "get" + fieldName.substring(0, 1).toUpperCase();
        } else {
            getterName =
                    "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        }
        try {
            Method getter = model.getClass().getMethod(getterName, (Class<?>[]) null);
            return getter.invoke(model, (Object[]) null);
        } catch (Exception e) {
            log.error("failed to invoke getter method :" + getterName, e);
            return null;
        }


    }

    /**
     * getMethod needs the exact declared parameter type, so a setter taking int needs int.class,
     * not Integer.class. Failures are logged and swallowed, and the caller gets no signal.
     */
    public static void setValueByField(Object model, String fieldName,
                                       Class<?> fieldClass, Object value) {
        if (null == model || !ValidityUtil.isValid(fieldName)) {
            return;
        }
        String setterName = "";
        if (fieldName.length() == 1) {
            setterName = "set" + fieldName.substring(0, 1).toUpperCase();
        } else {
            setterName =
                    "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        }
        try {
            Method setter = model.getClass().getMethod(setterName, new Class[]{fieldClass});
            setter.invoke(model, new Object[]{value});
        } catch (Exception e) {
            log.error("failed to invoke setter method :" + setterName + ",value=" + value, e);
        }

    }

    /**
     * Private so the class is used only through its static methods.
     */
    private CommonUtil() {

    }

    /**
     * If the charset name is not supported, the bytes are decoded with the platform default
     * charset instead of failing.
     */
    public static String getStringByCharset(String charset, byte[] data, int offset, int len) {
        String str = null;
        try {
            str = new String(data, offset, len, charset);
        }
        catch (UnsupportedEncodingException ex) {
            str = new String(data, offset, len);
        }
        return str;
    }

}
