/*
 * Fixed language settings: Japanese as the default, and a priority-ordered list of supported
 * locales.
 */
package com.cybozu.remote.locale;

import java.util.List;
import java.util.Locale;

/**
 * サポートする言語.
 */
public class LocaleManager {

    /** デフォルトの言語 */
    public static final Locale DEFAULT = Locale.JAPANESE;

    /** サポートする言語 (優先順) */
    private static final List<Locale> SUPPORTED_LOCALE_LIST = List.of(Locale.JAPANESE, Locale.ENGLISH, Locale.CHINESE);

    /**
     * @return サポートする言語の一覧 (優先順, 変更不可)
     */
    public static List<Locale> getSupportedLocaleList() {
        // List.of is immutable, so one shared instance is returned, and attempts to modify it
        // throw UnsupportedOperationException.
        return SUPPORTED_LOCALE_LIST;
    }
}
