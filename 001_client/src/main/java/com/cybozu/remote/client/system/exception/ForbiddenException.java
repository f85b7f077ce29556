/*
 * Unchecked signal that the requested operation is not permitted.
 */
package com.cybozu.remote.client.system.exception;

/**
 * 操作が許可されていない場合の例外です. ステータスコード403を返します.
 */
public class ForbiddenException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ForbiddenException() {
        super();
    }
}
