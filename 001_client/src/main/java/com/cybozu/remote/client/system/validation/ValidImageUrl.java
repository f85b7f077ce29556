/*
 * Field constraint checked by ImageUrlValidator that a URL points to an image that can be
 * retrieved; null and empty values pass.
 */
package com.cybozu.remote.client.system.validation;

import com.cybozu.remote.client.system.validation.impl.ImageUrlValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 画像のURLであり, 取得できることを検証します. 空文字列とnullは検証しません.
 */
@Constraint(validatedBy = ImageUrlValidator.class)
@Target({ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidImageUrl {
    // Generic error key shared with the other URL-style constraints.
    String message() default "invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
