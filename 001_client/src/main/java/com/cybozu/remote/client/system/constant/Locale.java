/*
 * Wraps the three java.util locales used for language choice. Because this enum is named Locale,
 * java.util.Locale must be written in full inside this file. Jackson writes a constant through
 * getValue and reads one through find.
 */
package com.cybozu.remote.client.system.constant;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 管理画面・CSV・環境情報の言語です. JSONでは "ja", "en", "zh" で表します.
 */
public enum Locale {

    JA(java.util.Locale.JAPANESE),
    EN(java.util.Locale.ENGLISH),
    ZH(java.util.Locale.CHINESE);

    private final java.util.Locale standardLocale;

    Locale(java.util.Locale standardLocale) {
        this.standardLocale = standardLocale;
    }

    public java.util.Locale getStandardLocale() {
        return standardLocale;
    }

    @JsonValue
    public String getValue() {
        // Writes the language code, so JA becomes "ja".
        return standardLocale.getLanguage();
    }

    /**
     * 言語コードまたは定数名(大文字小文字を区別しない)から言語を取得します.
     *
     * @param value 言語コード. nullも可
     * @return 言語. 該当しない場合はnull
     */
    @JsonCreator
    public static Locale find(String value) {
        for (Locale locale : values()) {
            // Only the constant name is compared, ignoring case; since the names equal the
            // language codes apart from case, "ja" and "JA" both resolve, while null or a tag such
            // as "ja-JP" returns null.
            if (locale.name().equalsIgnoreCase(value)) {
                return locale;
            }
        }
        return null;
    }
}
