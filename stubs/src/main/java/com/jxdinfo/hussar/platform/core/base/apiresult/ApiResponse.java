package com.jxdinfo.hussar.platform.core.base.apiresult;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
public class ApiResponse<T> {

    private final int code;

    private final String msg;

    private final T data;

    private ApiResponse(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> ApiResponse<T> success(T data) {
        return new ApiResponse<>(200, "success", data);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
