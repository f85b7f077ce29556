/*
 * Answers requests that reach a protected path without a login by setting status 401 and nothing
 * else. Spring Security calls commence when this is set as the entry point, and because only the
 * status is set, the response carries no body and no redirect.
 */
package com.cybozu.remote.client.system.config.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

/**
 * 未ログインで管理者専用のパスにアクセスした場合にステータスコード401を返します(ボディなし).
 */
@Component
public class AuthenticationFailureEntryPoint implements AuthenticationEntryPoint {

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException authException) {
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
    }
}
