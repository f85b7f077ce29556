/*
 * Turns a charset name into a Charset the JVM supports, first mapping Shift_JIS-style names to
 * MS932 and otherwise using a fallback name.
 */
package com.cybozu.remote.common.util;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class CharsetUtil {

  /**
   * Keys are compared ignoring case, so the map is scanned rather than queried directly.
   */
  private static final Map<String, String> CHARSET_ALIAS = new HashMap<>();
  static {
    CHARSET_ALIAS.put("Shift_JIS", "MS932");
    CHARSET_ALIAS.put("CP932", "MS932");
    CHARSET_ALIAS.put("SJIS-open", "MS932");
    CHARSET_ALIAS.put("SJIS-win", "MS932");
  }

  /**
   * エイリアス解決と検証を行う
   * 元に定義された文字コードが存在しない場合は、第二引数の文字コードを設定する<br>
   * （PC独自拡張文字など）JVMがサポートしていない文字コードへの対応
   * 
   * @param charsetName 文字コード名
   * @param fallbackCharsetName フォールバック用文字コード名
   * @return エイリアス解決と検証された文字コード
   */
  public static Charset resolveOrFallback(String charsetName,
      String fallbackCharsetName) {
    String charset = charsetName;

    // エイリアスが存在する場合
    for (String aliasedCharset : CHARSET_ALIAS.keySet()) {
      // For example "sjis-win" matches the key SJIS-win and becomes MS932; names not in the map
      // are left unchanged.
      if (aliasedCharset.equalsIgnoreCase(charset)) {
        charset = CHARSET_ALIAS.get(aliasedCharset);
      }
    }

    if (isSupported(charset)) {
      return forName(charset);
    } else {
      // If the fallback name is also unsupported or null, forName gives null to the caller.
      return forName(fallbackCharsetName);
    }
  }

  // JVMが対応している文字コードを取得する（非対応の場合はnull）
  private static Charset forName(String charset) {
    if (!isSupported(charset)) {
      return null;
    }
    return Charset.forName(charset);
  }

  // 文字コードがJVMに対応しているかチェック
  private static boolean isSupported(String charset) {
    return charset == null ? false : Charset.isSupported(charset);
  }
}
