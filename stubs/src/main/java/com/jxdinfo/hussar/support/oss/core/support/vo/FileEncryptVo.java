package com.jxdinfo.hussar.support.oss.core.support.vo;

import java.io.InputStream;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
public class FileEncryptVo {

    private String encryptKey;

    private InputStream encryptInputStream;

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    public InputStream getEncryptInputStream() {
        return encryptInputStream;
    }

    public void setEncryptInputStream(InputStream encryptInputStream) {
        this.encryptInputStream = encryptInputStream;
    }
}
