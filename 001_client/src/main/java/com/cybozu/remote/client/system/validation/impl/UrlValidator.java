/*
 * Implements the ValidUrl check by parsing with java.net.URL and accepting only http or https URLs
 * that have a non-empty host. Null or empty input counts as valid, and a parse failure counts as
 * invalid.
 */
package com.cybozu.remote.client.system.validation.impl;

import com.cybozu.remote.client.system.validation.ValidUrl;
import com.google.common.base.Strings;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * {@link ValidUrl}の検証を行うクラスです.<br>
 * スキームがhttpまたはhttpsで, ホストを持つ絶対URLを有効とします.
 */
public class UrlValidator implements ConstraintValidator<ValidUrl, Object> {

    @Override
    public boolean isValid(Object o, ConstraintValidatorContext constraintValidatorContext) {
        // The cast assumes the annotated field is a String; any other type raises
        // ClassCastException.
        String url = (String) o;
        if (Strings.isNullOrEmpty(url)) {
            return true;
        }
        try {
            URL parsed = new URL(url);
            return ("http".equals(parsed.getProtocol()) || "https".equals(parsed.getProtocol()))
                    && !parsed.getHost().isEmpty();
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
