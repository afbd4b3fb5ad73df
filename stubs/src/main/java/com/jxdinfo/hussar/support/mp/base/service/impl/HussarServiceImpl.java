package com.jxdinfo.hussar.support.mp.base.service.impl;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
public class HussarServiceImpl<M extends BaseMapper<T>, T> extends ServiceImpl<M, T> {
}
