/*
 * Reads only the password parameter of a login request and hands it to the authentication manager
 * under the fixed principal "admin". The resulting token is checked by whichever provider supports
 * it, and any username the request sends is ignored.
 */
package com.cybozu.remote.client.system.config.auth;

import com.google.common.base.Strings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * 管理者パスワードのみでログインするフィルタです.<br>
 * リクエストパラメータ password の値で認証します(ユーザ名は使いません).
 */
public class PasswordOnlyAuthenticationFilter extends UsernamePasswordAuthenticationFilter {

    /** 認証トークンのプリンシパル */
    static final String ADMIN_PRINCIPAL = "admin";

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) {
        // A missing password becomes "" rather than null, so the provider always receives a String
        // credential.
        UsernamePasswordAuthenticationToken token = UsernamePasswordAuthenticationToken.unauthenticated(
                ADMIN_PRINCIPAL, Strings.nullToEmpty(obtainPassword(request)));
        setDetails(request, token);
        return getAuthenticationManager().authenticate(token);
    }
}
