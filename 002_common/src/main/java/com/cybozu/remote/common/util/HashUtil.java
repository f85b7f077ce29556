/*
 * Hashes a string's UTF-8 bytes with MessageDigest and returns lowercase hex from HexFormat.
 */
package com.cybozu.remote.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * ハッシュ値(16進小文字)を求めるユーティリティ.
 */
public class HashUtil {
  public static String md5(String target) throws NoSuchAlgorithmException {
    return digest("MD5", target);
  }

  public static String sha256(String target) throws NoSuchAlgorithmException {
    return digest("SHA-256", target);
  }

  // 文字列を UTF-8 のバイト列としてハッシュ化する
  private static String digest(String algorithm, String target) throws NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance(algorithm);
    // SHA-256 gives 32 bytes, which is 64 hex characters; MD5 gives 16 bytes, which is 32.
    return HexFormat.of().formatHex(digest.digest(target.getBytes(StandardCharsets.UTF_8)));
  }
}
