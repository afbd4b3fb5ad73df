package com.jxdinfo.hussar.support.oss.core.support.entity;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
public class FileAddition {

    private String securityLevel;

    private String seq;

    public String getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(String securityLevel) {
        this.securityLevel = securityLevel;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }
}
