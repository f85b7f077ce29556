/*
 * Field constraint checked by DateTimeValidator that a string matches the DateTimeFormatter
 * pattern given in format; null is not checked.
 */
package com.cybozu.remote.client.system.validation;

import com.cybozu.remote.client.system.validation.impl.DateTimeValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 文字列が日時の書式(format)に従うことを検証します. nullは検証しません.
 */
@Constraint(validatedBy = DateTimeValidator.class)
@Target({ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DateTime {
    // Error key reported on a mismatch; format has no default, so every use has to supply a
    // pattern.
    String message() default "invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /** 日時の書式({@link java.time.format.DateTimeFormatter}のパターン) */
    String format();
}
