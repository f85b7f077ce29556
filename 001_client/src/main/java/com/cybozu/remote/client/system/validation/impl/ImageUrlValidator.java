/*
 * Validates an image URL string in two stages. First the file extension must be in the accepted
 * set, then the URL must answer an HTTP request with a success status. The cheaper extension check
 * runs first, so a rejected extension never causes a network call. Each stage reports its own
 * error code, and a null or empty URL passes.
 */
package com.cybozu.remote.client.system.validation.impl;

import com.cybozu.remote.client.constant.RelayClientConstants;
import com.cybozu.remote.client.system.constant.ValidationErrorCode;
import com.cybozu.remote.client.system.validation.ValidImageUrl;
import com.cybozu.remote.common.http.CybozuHttpResponse;
import com.cybozu.remote.common.http.HttpClient;
import com.cybozu.remote.common.util.SpringUtil;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class ImageUrlValidator implements ConstraintValidator<ValidImageUrl, Object> {

    @Override
    public boolean isValid(Object o, ConstraintValidatorContext constraintValidatorContext) {
        String url = (String) o;
        if (Strings.isNullOrEmpty(url)) { return true; }

        // Guava takes the text after the last dot of the final path segment, and the result is
        // lowercased. So logo.PNG gives png and can pass, but logo.png?v=1 gives png?v=1 and is
        // rejected.
        if (!RelayClientConstants.ACCEPT_IMAGE_EXTENSION.contains(Files.getFileExtension(url).toLowerCase())) {
            constraintValidatorContext.disableDefaultConstraintViolation();
            constraintValidatorContext
                    .buildConstraintViolationWithTemplate(ValidationErrorCode.UNSUPPORTED_IMAGE_EXTENSION.toString())
                    .addConstraintViolation();
            return false;
        }

        if (!isValidImageUrl(url)) {
            constraintValidatorContext.disableDefaultConstraintViolation();
            constraintValidatorContext
                    .buildConstraintViolationWithTemplate(ValidationErrorCode.LOGO_URL_NOT_FOUND.toString())
                    .addConstraintViolation();
            return false;
        }

        return true;
    }

    public boolean isValidImageUrl(String url) {
        // The client is looked up from the Spring context by bean name on each call.
        HttpClient httpClient = (HttpClient) SpringUtil.getBean("httpClientWithProxy");
        try {
            CybozuHttpResponse response = httpClient.execute(url);
            return response.isStatusSuccess();
        } catch (Exception e) {
            return false;
        }
    }
}
