package com.jxdinfo.hussar.support.oss.core.support.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.jxdinfo.hussar.support.oss.core.support.entity.AttachmentManagerModel;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
public interface AttachmentManagerMapper extends BaseMapper<AttachmentManagerModel> {
}
