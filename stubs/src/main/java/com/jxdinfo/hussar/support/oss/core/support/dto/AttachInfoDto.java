package com.jxdinfo.hussar.support.oss.core.support.dto;

import java.time.LocalDateTime;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
public class AttachInfoDto {

    private String attachmentName;

    private LocalDateTime startDate;

    private LocalDateTime endDate;

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public LocalDateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDateTime startDate) {
        this.startDate = startDate;
    }

    public LocalDateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDateTime endDate) {
        this.endDate = endDate;
    }
}
