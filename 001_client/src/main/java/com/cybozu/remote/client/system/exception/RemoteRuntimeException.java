/*
 * Base unchecked exception that wraps a cause and can render its full stack trace as text for
 * logging.
 */
package com.cybozu.remote.client.system.exception;

import com.google.common.base.Throwables;

/**
 * Remoteサービスの非検査例外の基底クラスです.
 */
public class RemoteRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RemoteRuntimeException(Throwable cause) {
        super(cause);
    }

    public RemoteRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * 原因を含むスタックトレースを文字列で返します.
     *
     * @return スタックトレース
     */
    public String getStackTraceAsString() {
        // Guava renders this exception's trace followed by each nested cause, so the whole chain
        // ends up in one string.
        return Throwables.getStackTraceAsString(this);
    }
}
