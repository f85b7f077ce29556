/*
 * Field constraint checked by NotEmptyPathsValidator that requires at least one non-empty entry in
 * a path list; a null list passes.
 */
package com.cybozu.remote.client.system.validation;

import com.cybozu.remote.client.system.validation.impl.NotEmptyPathsValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * パスの一覧に空でない要素が1つ以上あることを検証します. nullは検証しません.
 */
@Constraint(validatedBy = NotEmptyPathsValidator.class)
@Target({ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface NotEmptyPaths {
    // Uses the required key, so a list holding only empty entries is reported as missing rather
    // than invalid.
    String message() default "required";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
