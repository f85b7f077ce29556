/*
 * Unchecked wrapper used when a request URL cannot be treated as a URI because it is not encoded.
 */
package com.cybozu.remote.common.exception;

/**
 * リクエスト URL がエンコードされておらず, URI として扱えない場合の例外.
 */
public class IllegalUrlEncodeRequestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IllegalUrlEncodeRequestException(Throwable cause) {
        super(cause);
    }
}
