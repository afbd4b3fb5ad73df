package com.jxdinfo.hussar.support.oss.core.support.enums;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
public enum OssExceptionEnum {

    FILE_NOT_EMPTY(10001, "文件不能为空"),
    FILE_ID_NOT_EMPTY(10002, "文件id不能为空"),
    FILE_NOT_FOUND(10003, "文件不存在"),
    FILE_NOT_IMG(10004, "文件不是图片"),
    FILE_TYPE_NOT_ALLOWED(10005, "不允许上传该类型的文件"),
    PAGEINFO_NOT_EMPTY(10006, "分页信息不能为空"),
    CLOUD_CLIENT_INIT_EXCEPTION(10101, "云存储客户端初始化失败"),
    CLOUD_CHECK_BUCKET_EXCEPTION(10102, "云存储桶检查或创建失败"),
    CLOUD_UPLOAD_EXCEPTION(10103, "云存储文件上传失败"),
    CLOUD_DOWN_EXCEPTION(10104, "云存储文件下载失败"),
    CLOUD_RANGE_DOWN_EXCEPTION(10105, "云存储文件范围下载失败"),
    CLOUD_DELETE_EXCEPTION(10106, "云存储文件删除失败"),
    MINIO_UPLOAD_EXCEPTION(10201, "文件上传失败");

    private final Integer exceptionCode;

    private final String message;

    OssExceptionEnum(Integer exceptionCode, String message) {
        this.exceptionCode = exceptionCode;
        this.message = message;
    }

    public Integer getExceptionCode() {
        return exceptionCode;
    }

    public String getMessage() {
        return message;
    }
}
