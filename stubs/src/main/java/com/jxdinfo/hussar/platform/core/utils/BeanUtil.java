package com.jxdinfo.hussar.platform.core.utils;

import org.springframework.beans.BeanUtils;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
public final class BeanUtil {

    private BeanUtil() {
    }

    /**
     * Copies the properties that source and target share.
     */
    public static void copy(Object source, Object target) {
        BeanUtils.copyProperties(source, target);
    }
}
