/*
 * Answers a successful admin login with status 200 and an empty body. Setting only the status
 * replaces the redirect that form login would otherwise send, so the caller gets a plain 200
 * instead of a 302 to a saved or default page.
 */
package com.cybozu.remote.client.system.config.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

/**
 * 管理画面へのログイン成功時にステータスコード200を返します(リダイレクトしない).
 */
@Component
public class LoginSuccessHandler implements AuthenticationSuccessHandler {

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
            Authentication authentication) {
        response.setStatus(HttpStatus.OK.value());
    }
}
