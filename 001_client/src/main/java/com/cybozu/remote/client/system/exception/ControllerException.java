/*
 * Signals a controller failure with an error code for the 420 response, optionally keeping the
 * underlying cause.
 */
package com.cybozu.remote.client.system.exception;

import com.cybozu.remote.client.system.constant.ErrorCode;

/**
 * コントローラの処理に失敗した場合の例外です. ステータスコード420とエラーコードを返します.
 */
public class ControllerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public ControllerException(ErrorCode errorCode) {
        // Passes a null cause so that both constructors share one path that sets the message and
        // the code.
        this(errorCode, null);
    }

    public ControllerException(ErrorCode errorCode, Throwable cause) {
        super(errorCode.toString(), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
