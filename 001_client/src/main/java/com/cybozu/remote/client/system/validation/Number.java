/*
 * Field constraint checked by NumberValidator for an integer string within an inclusive range;
 * null and empty strings pass.
 */
package com.cybozu.remote.client.system.validation;

import com.cybozu.remote.client.system.validation.impl.NumberValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 文字列が min 以上 max 以下の整数であることを検証します. 空文字列とnullは検証しません.
 */
@Constraint(validatedBy = NumberValidator.class)
@Target({ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Number {
    String message() default "invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // With the defaults, any non-negative int is accepted: per the documented range, "0" passes
    // and "-1" fails.
    int min() default 0;

    int max() default Integer.MAX_VALUE;
}
