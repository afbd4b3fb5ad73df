package com.jxdinfo.hussar.support.oss.core.support.util;

import java.nio.charset.StandardCharsets;

import org.springframework.http.ContentDisposition;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
public final class OssEncoderUtils {

    private OssEncoderUtils() {
    }

    /**
     * "attachment; filename*=UTF-8''<encoded name>"
     */
    public static String buildContentDisposition(String fileName) {
        return ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build().toString();
    }
}
