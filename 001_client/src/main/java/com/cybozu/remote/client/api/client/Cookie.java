/*
 * Models one HTTP cookie and renders it either as a Cookie header pair or as a full Set-Cookie
 * value. toString gives the bare name=value pair, and toSetCookieFormat builds on it by appending
 * only the attributes that are set. Identity rests on the name alone, so collections treat two
 * cookies with the same name but different domain or path as one entry.
 */
package com.cybozu.remote.client.api.client;

import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.Objects;

/**
 * HTTP の Cookie.<br>
 * 同じ名前の Cookie を同一とみなす.
 */
public class Cookie implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;
    private String domain;
    private String path;
    private String expires;
    private String maxAge;
    private boolean secure;
    private boolean httpOnly;

    public Cookie() {
    }

    /**
     * @param expires 有効期限 (GMT). タイムゾーンが無ければ " GMT" を補う
     */
    public Cookie(String name, String value, String domain, String path, String expires, boolean secure) {
        // Stores expires exactly as given; the " GMT" suffix is added only when toSetCookieFormat
        // renders it, and maxAge and httpOnly stay at their defaults here.
        this.name = name;
        this.value = value;
        this.domain = domain;
        this.path = path;
        this.expires = expires;
        this.secure = secure;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public void setMaxAge(String maxAge) {
        this.maxAge = maxAge;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setHttpOnly(boolean httpOnly) {
        this.httpOnly = httpOnly;
    }

    @Override
    public Cookie clone() {
        try {
            // A shallow copy is enough, because every field is either a String or a primitive, so
            // the clone shares no mutable state with the original.
            return (Cookie) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Set-Cookie ヘッダの値を返す.
     *
     * @return Set-Cookie ヘッダの値. 名前が無い場合は null
     */
    public String toSetCookieFormat() {
        // With no name there is no cookie to emit, so the caller receives null rather than a
        // header that starts with "=".
        if (Strings.isNullOrEmpty(name)) {
            return null;
        }
        // Starts from the name=value pair, so the attributes below always follow the pair in the
        // order expires, max-age, path, domain, secure, HttpOnly.
        StringBuilder result = new StringBuilder(toString());
        if (!Strings.isNullOrEmpty(expires)) {
            // An expires value that lacks the zone gets " GMT" appended, while one that already
            // ends in "GMT" is left untouched, so the zone is never doubled.
            result.append("; expires=").append(expires).append(expires.endsWith("GMT") ? "" : " GMT");
        }
        if (!Strings.isNullOrEmpty(maxAge)) {
            result.append("; max-age=").append(maxAge);
        }
        if (!Strings.isNullOrEmpty(path)) {
            result.append("; path=").append(path);
        }
        if (!Strings.isNullOrEmpty(domain)) {
            result.append("; domain=").append(domain);
        }
        if (secure) {
            result.append("; secure");
        }
        if (httpOnly) {
            result.append("; HttpOnly");
        }
        return result.toString();
    }

    /**
     * @return Cookie ヘッダの形式 (name=value)
     */
    @Override
    public String toString() {
        // A null value renders as empty, so a cookie named "sid" with a null value becomes "sid=".
        return name + "=" + Strings.nullToEmpty(value);
    }

    @Override
    public boolean equals(Object obj) {
        // Only the name is compared; path, domain and value are ignored, which keeps equals
        // consistent with hashCode below.
        return obj instanceof Cookie && Objects.equals(name, ((Cookie) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
