/*
 * Reports a frame that does not parse as a chunk. It returns Japanese texts when the locale's
 * language is Japanese, and English otherwise.
 */
package com.cybozu.remote.exception.impl;

import com.cybozu.remote.exception.RemoteException;

import java.util.Locale;

/**
 * 受信したフレームがチャンクとして読めない (マジックナンバー不一致など) 場合の例外.
 */
public class InvalidChunkException extends RemoteException {

    private static final long serialVersionUID = 1L;

    public InvalidChunkException(Locale locale) {
        // The fixed code INVALID_CHUNK is also the exception message.
        super("INVALID_CHUNK");
        setLocale(locale);
    }

    @Override
    public String getDiagnosis() {
        return isJapanese() ? "不正なチャンクを受信しました。" : "An invalid chunk was received.";
    }

    @Override
    public String getReason() {
        return isJapanese() ? "フレームのマジックナンバーが一致しません。"
                : "The magic number of the frame does not match.";
    }

    @Override
    public String getCountermeasure() {
        return isJapanese() ? "リレーサーバーに再接続してください。" : "Reconnect to the relay server.";
    }

    /**
     * Compares only the language, so ja_JP also counts as Japanese; a null locale, Chinese or any
     * other language gets the English text.
     */
    private boolean isJapanese() {
        return getLocale() != null && Locale.JAPANESE.getLanguage().equals(getLocale().getLanguage());
    }
}
