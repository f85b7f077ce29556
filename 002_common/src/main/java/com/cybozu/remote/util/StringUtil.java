package com.cybozu.remote.util;

import java.text.Normalizer;

/**
 * 文字列ユーティリティ.
 */
public class StringUtil {

    /** 半角カナ (U+FF65〜U+FF9F) に対応する全角文字. 末尾 2 文字は結合用の濁点・半濁点 */
    private static final String FULL_KATAKANA =
            "・ヲァィゥェォャュョッーアイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤユヨラリルレロワン\u3099\u309A";

    private static final char HALF_KATAKANA_START = '\uFF65';

    /**
     * 全角カタカナを半角カタカナに変換します. 濁音・半濁音は 2 文字 (例: ガ → ｶﾞ) になります.
     * 半角に無い文字 (ヵ, ヰ など) とカタカナ以外の文字はそのまま残します.
     *
     * @param str 変換元
     * @return 変換後の文字列. str が null なら null
     */
    public static String fullKatakanaToHalfKatakana(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(str.length());
        for (char c : str.toCharArray()) {
            result.append(toHalfKatakana(c));
        }
        return result.toString();
    }

    private static String toHalfKatakana(char c) {
        // 単独の濁点・半濁点 (゛゜) は結合用と同じに扱う
        char target = (c == '\u309B' || c == '\u309C') ? (char) (c - 2) : c;
        if (target < '\u3099' || target > '\u30FF') {
            return String.valueOf(c);
        }
        StringBuilder half = new StringBuilder(2);
        for (char d : Normalizer.normalize(String.valueOf(target), Normalizer.Form.NFD).toCharArray()) {
            int index = FULL_KATAKANA.indexOf(d);
            if (index < 0) {
                return String.valueOf(c);
            }
            half.append((char) (HALF_KATAKANA_START + index));
        }
        return half.toString();
    }
}
