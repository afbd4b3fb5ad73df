package com.jxdinfo.hussar.platform.core.utils;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNotEmpty(CharSequence str) {
        return str != null && str.length() > 0;
    }

    /**
     * True for null, or for text that is empty.
     */
    public static boolean isEmptyIfStr(Object obj) {
        return obj == null || (obj instanceof CharSequence && ((CharSequence) obj).length() == 0);
    }

    public static String removePrefix(String str, String prefix) {
        return str != null && prefix != null && str.startsWith(prefix) ? str.substring(prefix.length()) : str;
    }
}
