/*
 * Unchecked signal that no product login has happened yet.
 */
package com.cybozu.remote.client.system.exception;

/**
 * 製品へのログインが済んでいない場合の例外です. ステータスコード401を返します.
 */
public class UnauthorizedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException() {
        super();
    }
}
