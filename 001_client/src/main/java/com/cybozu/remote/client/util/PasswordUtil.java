/*
 * Checks a plain value against a stored hash made from the salt followed by the value, accepting
 * either SHA-256 or MD5. A null salt or value counts as an empty string.
 */
package com.cybozu.remote.client.util;

import com.cybozu.remote.common.util.HashUtil;
import com.google.common.base.Strings;

import java.security.NoSuchAlgorithmException;

public class PasswordUtil {
    /**
     * password is the stored hash and must not be null. The SHA-256 form is tried first, and MD5
     * is computed only when it differs.
     */
    public static boolean isValid(final String target, final String salt, final String password) {
        return (password.equals(sha256(target, salt)) || password.equals(md5(target, salt)));
    }

    private static String md5(final String target, final String salt) {
        try {
            return HashUtil.md5(Strings.nullToEmpty(salt) + Strings.nullToEmpty(target));
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String sha256(final String target, final String salt) {
        try {
            return HashUtil.sha256(Strings.nullToEmpty(salt) + Strings.nullToEmpty(target));
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
