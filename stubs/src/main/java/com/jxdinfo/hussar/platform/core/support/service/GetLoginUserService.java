package com.jxdinfo.hussar.platform.core.support.service;

import com.jxdinfo.hussar.platform.core.support.service.dto.UserDetails;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
public interface GetLoginUserService {

    /**
     * The signed-in user, or null when nobody is signed in.
     */
    UserDetails getCurrentUserDetail();
}
