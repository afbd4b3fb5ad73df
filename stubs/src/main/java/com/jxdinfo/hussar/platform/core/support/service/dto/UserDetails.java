package com.jxdinfo.hussar.platform.core.support.service.dto;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
public class UserDetails {

    private Long userId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
