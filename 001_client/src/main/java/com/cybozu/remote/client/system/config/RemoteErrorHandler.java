/*
 * Turns Spring Security access-denied failures into HTTP responses. A CSRF failure becomes 403
 * with an INVALID_CSRF_TOKEN JSON body. A request already in an error dispatch keeps its recorded
 * status with no body. Anything else becomes 500 with a SYSTEM_ERROR body, built by
 * writeResponseBody.
 */
package com.cybozu.remote.client.system.config;

import com.cybozu.remote.client.system.bean.ErrorOutputBean;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.csrf.CsrfException;
import org.springframework.stereotype.Component;

@Component
public class RemoteErrorHandler implements AccessDeniedHandler {
    @Autowired
    private ObjectMapper objectMapper;

    @Override
    public void handle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
            AccessDeniedException e) throws IOException {

        // Checked first, so a CSRF failure gives 403 even during an error dispatch.
        if (e instanceof CsrfException) {

            httpServletResponse.setStatus(HttpStatus.FORBIDDEN.value());
            writeResponseBody(httpServletResponse, ErrorCode.INVALID_CSRF_TOKEN);

            return;
        }

        // An error dispatch already carries its status; keep it and write no body
        List<String> attributeNames = Collections.list(httpServletRequest.getAttributeNames());
        for (String attributeName : attributeNames) {
            if ("jakarta.servlet.error.status_code".equals(attributeName)) {

                // The value is cast to Integer and passed to HttpStatus.valueOf, which throws for
                // a code that has no HttpStatus constant.
                Object statusObject = httpServletRequest.getAttribute("jakarta.servlet.error.status_code");
                HttpStatus status = HttpStatus.valueOf((Integer) statusObject);
                httpServletResponse.setStatus(status.value());

                return;
            }
        }

        // Other denials reach this point, for example a logged-in user without the needed role,
        // and they get 500, not 403.
        httpServletResponse.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        writeResponseBody(httpServletResponse, ErrorCode.SYSTEM_ERROR);
    }

    private void writeResponseBody(HttpServletResponse httpServletResponse, ErrorCode errorCode) throws IOException {
        ErrorOutputBean errorOutputBean = new ErrorOutputBean();
        errorOutputBean.setCode(errorCode);

        httpServletResponse.setContentType("application/json");
        // Only the code field is filled before serialization; println adds a line break after the
        // JSON, and flush commits the body.
        httpServletResponse.getWriter().println(objectMapper.writeValueAsString(errorOutputBean));
        httpServletResponse.getWriter().flush();
    }
}
