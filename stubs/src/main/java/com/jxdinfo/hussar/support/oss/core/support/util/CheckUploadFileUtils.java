package com.jxdinfo.hussar.support.oss.core.support.util;

import com.jxdinfo.hussar.support.exception.HussarException;
import com.jxdinfo.hussar.support.oss.core.properties.OssProperties;
import com.jxdinfo.hussar.support.oss.core.support.enums.OssExceptionEnum;

import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
public final class CheckUploadFileUtils {

    private CheckUploadFileUtils() {
    }

    /**
     * Refuses a file whose suffix is not among hussar.oss.allowed-suffixes.
     */
    public static void checkFileType(MultipartFile file, OssProperties ossProperties) {
        String suffix = StringUtils.getFilenameExtension(file.getOriginalFilename());
        boolean allowed = suffix != null && ossProperties.getAllowedSuffixes().stream().anyMatch(suffix::equalsIgnoreCase);
        if (!allowed) {
            throw new HussarException(OssExceptionEnum.FILE_TYPE_NOT_ALLOWED.getExceptionCode(), OssExceptionEnum.FILE_TYPE_NOT_ALLOWED.getMessage());
        }
    }
}
