package com.jxdinfo.hussar.support.datasource.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface HussarDs {

    /**
     * The data source's name; the stand-in has one data source and only marks the choice.
     */
    String value();
}
