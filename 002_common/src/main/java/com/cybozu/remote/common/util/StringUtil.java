/*
 * Static string helpers that convert between bytes and text in a named encoding, test suffixes and
 * decode Base64, turning encoding errors into unchecked exceptions.
 */
package com.cybozu.remote.common.util;

import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;

import java.io.UnsupportedEncodingException;

public class StringUtil {
  public static String buildString(byte[] target, String encoding) {
    try {
      // Null or empty input returns "" before the encoding is used, so an unknown encoding name
      // goes unnoticed then.
      return (target == null || target.length == 0) ? "" : new String(target, encoding);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(encoding + " is unsupported encoding type.", e);
    }
  }

  public static byte[] toByteArray(String target, String encoding) {
    try {
      // Null becomes an empty array without checking the encoding.
      return target == null ? new byte[0] : target.getBytes(encoding);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(encoding + " is unsupported encoding type.", e);
    }
  }

  public static boolean endsWith(String target, String suffix) {
    // Unlike String.endsWith, an empty suffix gives false, and null for either argument gives
    // false instead of throwing.
    return !Strings.isNullOrEmpty(target)
        && !Strings.isNullOrEmpty(suffix)
        && target.endsWith(suffix);
  }

  /**
   * base64でエンコードされた値をデコードする
   * 
   * @param base64encodedCsv base64でエンコードされた値
   * @param encoding エンコード
   * @return デコードされた値
   */
  public static String base64decode(String base64encodedCsv, String encoding) {
    // canDecode reports malformed Base64 with this message before any decoding is attempted.
    if (!BaseEncoding.base64().canDecode(base64encodedCsv)) {
      throw new IllegalArgumentException("cannot decode value");
    }
    try {
      return new String(BaseEncoding.base64().decode(base64encodedCsv), encoding);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException("unsupported encoding: " + encoding);
    }
  }
}
