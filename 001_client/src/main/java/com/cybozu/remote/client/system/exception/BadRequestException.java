/*
 * Unchecked signal for invalid request parameters, optionally wrapping the cause that made them
 * unusable.
 */
package com.cybozu.remote.client.system.exception;

/**
 * リクエストのパラメータが不正な場合の例外です. ステータスコード400を返します.
 */
public class BadRequestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BadRequestException() {
        super();
    }

    public BadRequestException(Throwable cause) {
        super(cause);
    }
}
