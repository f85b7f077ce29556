/*
 * Unchecked signal that the target resource does not exist.
 */
package com.cybozu.remote.client.system.exception;

/**
 * 操作対象のリソースが存在しない場合の例外です. ステータスコード404を返します.
 */
public class NotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotFoundException() {
        super();
    }
}
