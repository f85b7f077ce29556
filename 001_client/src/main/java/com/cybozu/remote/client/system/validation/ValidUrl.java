/*
 * Field constraint checked by UrlValidator that a value is an absolute http or https URL with a
 * host; null and empty values pass.
 */
package com.cybozu.remote.client.system.validation;

import com.cybozu.remote.client.system.validation.impl.UrlValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * httpまたはhttpsの絶対URLであることを検証します. 空文字列とnullは検証しません.
 */
@Constraint(validatedBy = UrlValidator.class)
@Target({ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidUrl {
    // Generic error key reported when the URL is rejected.
    String message() default "invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
