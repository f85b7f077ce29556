/*
 * Lists the two supported CSV encodings, each holding the Java charset name it stands for, with
 * SHIFT_JIS mapped to Windows-31J.
 */
package com.cybozu.remote.client.system.constant;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * CSVの文字コードです.
 */
public enum Charset {

    SHIFT_JIS("Windows-31J"),
    UTF_8("UTF-8");

    /** Javaの文字コード名 */
    private final String value;

    Charset(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 定数名または文字コード名(大文字小文字を区別しない)から文字コードを取得します.
     *
     * @param name 定数名または文字コード名
     * @return 文字コード. 該当しない場合はnull
     */
    @JsonCreator
    public static Charset find(String name) {
        for (Charset charset : values()) {
            // Either spelling matches ignoring case, so "utf_8", "utf-8", "windows-31j" and
            // "Shift_JIS" all resolve, while null matches nothing and returns null.
            if (charset.name().equalsIgnoreCase(name) || charset.value.equalsIgnoreCase(name)) {
                return charset;
            }
        }
        return null;
    }
}
