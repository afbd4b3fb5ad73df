package com.jxdinfo.hussar.platform.core.utils;

import org.springframework.util.ObjectUtils;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
public final class HussarUtils {

    private HussarUtils() {
    }

    /**
     * null, empty text, collection, map, array or Optional.
     */
    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
