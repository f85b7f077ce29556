/*
 * Turns one Set-Cookie header value into a Cookie by splitting it on semicolons and checking each
 * trimmed element, case-insensitively, against the known attribute names. Anything that is not an
 * attribute may supply the cookie's name and value.
 */
package com.cybozu.remote.client.http;

import com.cybozu.remote.client.api.client.Cookie;

/**
 * SetCookieのパーサ
 */
public class SetCookieParser
{
    /**
     * ヘッダーの文字列からCookieのインスタンスを返す
     * @param setCookie ヘッダーの文字列
     * @return Cookieのインスタンス
     */
    public static Cookie parse(String setCookie)
    {
        Cookie cookie = new Cookie();

        String [] cookieElements = setCookie.split(";");
        for (String cookieElement: cookieElements)
        {
            cookieElement = cookieElement.trim();
            // Only the lowercased copy is used for matching, so "Path=/App" still stores "/App"
            // with its original case.
            if (cookieElement.toLowerCase().startsWith("domain="))
            {
                cookie.setDomain(cookieElement.substring("domain=".length()));
            }
            else if (cookieElement.toLowerCase().startsWith("path="))
            {
                cookie.setPath(cookieElement.substring("path=".length()));
            }
            else if (cookieElement.toLowerCase().startsWith("max-age="))
            {
                cookie.setMaxAge(cookieElement.substring("max-age=".length()));
            }
            else if (cookieElement.toLowerCase().startsWith("expires="))
            {
                cookie.setExpires(cookieElement.substring("expires=".length()));
            }
            else if ("secure".equalsIgnoreCase(cookieElement))
            {
                cookie.setSecure(true);
            }
            else if ("httponly".equalsIgnoreCase(cookieElement))
            {
                cookie.setHttpOnly(true);
            }
            else if (cookie.getName() == null)
            {
                // Only the first name=value element that is not an attribute is used, and elements
                // without '=' are skipped. For example, "SID=a=b; Path=/; Secure" gives name
                // "SID", value "a=b", path "/" and secure true.
                int equalIndex = cookieElement.indexOf("=");
                if(equalIndex != -1)
                {
                    cookie.setName(cookieElement.substring(0, equalIndex));
                    cookie.setValue(cookieElement.substring(equalIndex + 1));
                }
            }
        }
        
        return cookie;
    }
    
}
