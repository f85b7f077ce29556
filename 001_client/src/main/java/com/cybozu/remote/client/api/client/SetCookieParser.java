/*
 * Builds a Cookie from one Set-Cookie header line. It splits the line on semicolons and matches
 * the known attributes by name without regard to case. The first other segment that contains an
 * equals sign becomes the cookie's name and value.
 */
package com.cybozu.remote.client.api.client;

/**
 * レスポンスのSet-Cookieヘッダ文字列からCookieを 作成する
 */
public class SetCookieParser {

    /**
     * Set-Cookieヘッダ文字列からCookieを作成する
     * @param setCookieLine
     *            クッキー行
     *
     * @return Cookie
     */
    public static Cookie parse(String setCookieLine) {
        Cookie cookie = new Cookie();

        // A null line throws NullPointerException here. An empty line gives one empty segment,
        // which sets nothing, so the returned Cookie has no fields set.
        for (String cookieElement : setCookieLine.split(";")) {
            String element = cookieElement.trim();
            if (element.toLowerCase().startsWith("domain=")) {
                // Only the prefix match ignores case; the value keeps its text after the prefix,
                // so "Path=/app" gives the path "/app".
                cookie.setDomain(element.substring("domain=".length()));
            } else if (element.toLowerCase().startsWith("path=")) {
                cookie.setPath(element.substring("path=".length()));
            } else if (element.toLowerCase().startsWith("max-age=")) {
                cookie.setMaxAge(element.substring("max-age=".length()));
            } else if (element.toLowerCase().startsWith("expires=")) {
                cookie.setExpires(element.substring("expires=".length()));
            } else if ("secure".equalsIgnoreCase(element)) {
                cookie.setSecure(true);
            } else if ("httponly".equalsIgnoreCase(element)) {
                cookie.setHttpOnly(true);
            } else if (cookie.getName() == null) { // 最初の値だけがクッキーのname=valueになる
                // The segment is split at its first '=' only, so "SID=ab=c" gives name "SID" and
                // value "ab=c". A segment with no '=' is skipped, and a later segment can still
                // become the name.
                int firstEqualIndex = element.indexOf("=");
                if (firstEqualIndex != -1) {
                    cookie.setName(element.substring(0, firstEqualIndex));
                    cookie.setValue(element.substring(firstEqualIndex + 1));
                }
            }
        }
        return cookie;
    }
}
