package com.jxdinfo.hussar.support.oss.core.properties;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
@ConfigurationProperties(prefix = "hussar.oss")
public class OssProperties {

    /**
     * Which storage plug-in the host loads ("cloud" for this one).
     */
    private String ossType;

    /**
     * File suffixes that may be uploaded, without the dot (txt, png, ...).
     */
    private List<String> allowedSuffixes = new ArrayList<>();

    public String getOssType() {
        return ossType;
    }

    public void setOssType(String ossType) {
        this.ossType = ossType;
    }

    public List<String> getAllowedSuffixes() {
        return allowedSuffixes;
    }

    public void setAllowedSuffixes(List<String> allowedSuffixes) {
        this.allowedSuffixes = allowedSuffixes;
    }
}
