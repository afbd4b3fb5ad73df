package com.jxdinfo.hussar.support.oss.core.support.vo;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
public class RangeDownloadVO {

    /**
     * The whole file's length.
     */
    private long total;

    /**
     * The bytes of the range.
     */
    private byte[] data;

    public RangeDownloadVO() {
    }

    public RangeDownloadVO(long total, byte[] data) {
        this.total = total;
        this.data = data;
    }

    public long getTotal() {
        return total;
    }

    public byte[] getData() {
        return data;
    }
}
