/*
 * Turns a failed admin login into a JSON error response. onAuthenticationFailure builds an
 * ErrorOutputBean holding ErrorCode.FAIL_LOGIN, sets status 401 and a JSON content type, and
 * writes the bean through the application's Jackson ObjectMapper. The exception's own message is
 * never passed to the client.
 */
package com.cybozu.remote.client.system.config.auth;

import com.cybozu.remote.client.system.bean.ErrorOutputBean;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.stereotype.Component;

/**
 * 管理画面へのログイン失敗時にステータスコード401とエラーコード{@link ErrorCode#FAIL_LOGIN}を返します.
 */
@Component
public class LoginFailureHandler implements AuthenticationFailureHandler {

    @Autowired
    private ObjectMapper objectMapper;

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException exception) throws IOException {
        ErrorOutputBean errorOutputBean = new ErrorOutputBean();
        errorOutputBean.setCode(ErrorCode.FAIL_LOGIN);

        // Status and content type are set before getWriter is used, because headers must be in
        // place before body output commits the response.
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.getWriter().println(objectMapper.writeValueAsString(errorOutputBean));
    }
}
