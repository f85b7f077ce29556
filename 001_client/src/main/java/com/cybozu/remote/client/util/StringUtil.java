/*
 * Null-tolerant string helpers for URL encoding and decoding, trimming, prefix tests and
 * truncation, where most helpers treat null as an empty string.
 */
package com.cybozu.remote.client.util;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.stream.Collectors;

public class StringUtil {
    public static String toString(final Object obj) {
        return (obj != null) ? obj.toString() : "";
    }

    public static String urlEncode(final String target, final String charset) {
        if (Strings.isNullOrEmpty(target)) {
            return "";
        }
        try {
            // URLEncoder encodes a space as "+".
            return URLEncoder.encode(target, charset);
        } catch (final UnsupportedEncodingException e) {
            // The checked exception for an unknown charset is rethrown unchecked.
            throw new RuntimeException(charset + " is unsupported encoding type.", e);
        }
    }

    public static String urlDecode(final String target, final String charset) {
        try {
            return URLDecoder.decode(target, charset);
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException(charset + " is unsupported encoding type.", e);
        }
    }

    /**
     * Encodes one code point at a time and leaves '/' and '?' as they are, so "a b/c?d" becomes
     * "a+b/c?d". Working by code point keeps a surrogate pair together.
     */
    public static String urlEncodeForQueryString(final String target, final String charset) {
        if (Strings.isNullOrEmpty(target)) {
            return "";
        }
        return target.codePoints()
                .mapToObj(Character::toString)
                .map(c -> {
                    if ("/".equals(c) || "?".equals(c)) {
                        return c;
                    }
                    return urlEncode(c, charset);
                })
                .collect(Collectors.joining());
    }

    public static String trim(final String target) {
        // Trims only ASCII spaces and the ideographic space U+3000, not tabs or newlines; null
        // gives "".
        return CharMatcher.anyOf(" \u3000").trimFrom(Strings.nullToEmpty(target));
    }

    public static boolean startsWith(final String target, final String prefix) {
        // Unlike String.startsWith, an empty prefix gives false here, as does a null or empty
        // target.
        if (Strings.isNullOrEmpty(target) || Strings.isNullOrEmpty(prefix)) {
            return false;
        }
        return target.startsWith(prefix);
    }

    public static String exceptOverSize(final String target, final int maxsize) {
        // Cuts the string to its first maxsize characters; null, empty or short strings are
        // returned unchanged.
        if (!Strings.isNullOrEmpty(target) && (target.length() > maxsize)) {
            return target.substring(0, maxsize);
        }
        return target;
    }
}
