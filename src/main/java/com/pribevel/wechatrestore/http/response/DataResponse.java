package com.pribevel.wechatrestore.http.response;

/**
 * A server answer: code 0 means OK, any other code or a failed call is not OK.
 */
public class DataResponse<T> {
    public static final int CODE_OK = 0;
    /**
     * Given when the server could not be reached or its answer could not be read.
     */
    public static final int CODE_NETWORK_ERROR = -1;

    public final int code;
    public final String msg;
    private final T data;

    public DataResponse(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public boolean isOk() {
        return code == CODE_OK;
    }

    public T getData() {
        return data;
    }
}
