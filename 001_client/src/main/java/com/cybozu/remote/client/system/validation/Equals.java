/*
 * Class-level constraint checked by EqualsValidator that compares two named properties of the same
 * object and reports a mismatch with the given error code.
 */
package com.cybozu.remote.client.system.validation;

import com.cybozu.remote.client.system.constant.ValidationErrorCode;
import com.cybozu.remote.client.system.validation.impl.EqualsValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 2つのプロパティの値が等しいことを検証します. エラーは確認用のプロパティ(confirm)に設定します.
 */
@Constraint(validatedBy = EqualsValidator.class)
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Equals {
    // Generic message key; the per-field error code comes from code(), which has no default and
    // must be given at each use.
    String message() default "invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /** 入力値のプロパティ名 */
    String input();

    /** 確認用の入力値のプロパティ名 */
    String confirm();

    /** エラー時に項目に設定するエラーコード */
    ValidationErrorCode code();
}
