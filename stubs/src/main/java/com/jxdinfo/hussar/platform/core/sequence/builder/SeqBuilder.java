package com.jxdinfo.hussar.platform.core.sequence.builder;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
public class SeqBuilder {

    public SeqBuilder build() {
        return this;
    }

    /**
     * A new unique id (MyBatis-Plus snowflake).
     */
    public Long nextValue() {
        return IdWorker.getId();
    }
}
