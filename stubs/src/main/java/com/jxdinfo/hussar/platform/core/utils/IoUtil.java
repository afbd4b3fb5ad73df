package com.jxdinfo.hussar.platform.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.util.StreamUtils;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
public final class IoUtil {

    private IoUtil() {
    }

    /**
     * Copies all of in to out; closes neither.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        return StreamUtils.copy(in, out);
    }

    public static byte[] readToByteArray(InputStream in) throws IOException {
        return StreamUtils.copyToByteArray(in);
    }
}
