/*
 * Signals a failed authentication against the product and carries the error code to report with
 * the 401 status.
 */
package com.cybozu.remote.client.system.exception;

import com.cybozu.remote.client.system.constant.ErrorCode;

/**
 * 製品へのログインなどの認証に失敗した場合の例外です. ステータスコード401とエラーコードを返します.
 */
public class AuthenticationFailureException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public AuthenticationFailureException(ErrorCode errorCode) {
        // The error code's toString() becomes the message, so a null code throws
        // NullPointerException here before the field is set.
        super(errorCode.toString());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
