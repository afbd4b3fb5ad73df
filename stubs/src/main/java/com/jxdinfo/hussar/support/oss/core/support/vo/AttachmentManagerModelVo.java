package com.jxdinfo.hussar.support.oss.core.support.vo;

import com.jxdinfo.hussar.support.oss.core.support.entity.AttachmentManagerModel;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
public class AttachmentManagerModelVo extends AttachmentManagerModel {

    private String fileName;

    private String path;

    private String bytes;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getBytes() {
        return bytes;
    }

    public void setBytes(String bytes) {
        this.bytes = bytes;
    }
}
