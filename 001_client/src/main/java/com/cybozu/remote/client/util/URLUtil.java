/*
 * String helpers around java.net.URL and URLDecoder. Each getter parses the string anew and throws
 * an unchecked exception naming the text when it is not a valid URL.
 */
package com.cybozu.remote.client.util;

import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class URLUtil {
    public static URL createURL(final String url) {
        try {
            return new URL(url);
        } catch (final MalformedURLException e) {
            throw new RuntimeException("'" + url + "' is illegal url.", e);
        }
    }

    public static String getHost(final String url) {
        return createURL(url).getHost();
    }

    public static int getPort(final String url) {
        return createURL(url).getPort();
    }

    public static String getPath(final String url) {
        return createURL(url).getPath();
    }

    public static String getQuery(final String url) {
        return createURL(url).getQuery();
    }

    public static String getProtocol(final String url) {
        return createURL(url).getProtocol();
    }

    public static String decode(final String s) {
        return decode(s, "MS932");
    }

    /**
     * After decoding, each &amp; entity becomes a bare ampersand. An unknown charset name yields
     * an empty string instead of throwing.
     */
    public static String decode(final String s, final String enc) {
        try {
            return URLDecoder.decode(s, enc).replaceAll("&amp;", "&");
        } catch (final UnsupportedEncodingException e) {
            return "";
        }
    }

    public static String getPathWithQuery(final String url) {
        String path = getPath(url);
        final String query = getQuery(url);
        if (!Strings.isNullOrEmpty(query)) {
            path += "?" + query;
        }
        return path;
    }

    public static String removeLastSlash(final String url) {
        // Strips only one trailing slash, so "a//" becomes "a/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
