package com.jxdinfo.hussar.support.exception;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
public class HussarException extends RuntimeException {

    private final Integer code;

    public HussarException(Integer code, String msg) {
        super(msg);
        this.code = code;
    }

    public HussarException(String msg) {
        this(null, msg);
    }

    public Integer getCode() {
        return code;
    }
}
