/*
 * Base for checked exceptions that carry an error code, which doubles as the exception message.
 * They also carry an optional locale that subclasses read to choose the language of the diagnosis,
 * reason and countermeasure texts.
 */
package com.cybozu.remote.exception;

import java.util.Locale;

/**
 * エラーコードと, 利用者に示す診断・原因・対処を持つ例外の基底クラス.
 */
public abstract class RemoteException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String code;

    /** メッセージの言語 */
    private Locale locale;

    /**
     * The code is also passed to super, so getMessage returns it.
     */
    protected RemoteException(String code) {
        super(code);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Can be changed after construction and may be null; each subclass decides what null means.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * @return 診断 (何が起きたか)
     */
    public abstract String getDiagnosis();

    /**
     * @return 原因
     */
    public abstract String getReason();

    /**
     * @return 対処
     */
    public abstract String getCountermeasure();
}
