package com.cybozu.remote.client.util;

import java.text.MessageFormat;

/**
 * メッセージの書式を展開するユーティリティです.
 */
public class MessageUtil {

    /**
     * {@link MessageFormat}の書式({0}, {1}…)に引数を埋め込みます.
     *
     * @param pattern 書式
     * @param args    引数
     * @return 展開したメッセージ
     */
    public static String getMessage(String pattern, String... args) {
        return MessageFormat.format(pattern, (Object[]) args);
    }
}
