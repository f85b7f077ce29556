/*
 * Repeatable class-level constraint checked by RequiredIfValidator that makes one property
 * mandatory while a named Boolean property is true.
 */
package com.cybozu.remote.client.system.validation;

import com.cybozu.remote.client.system.constant.ValidationErrorCode;
import com.cybozu.remote.client.system.validation.impl.RequiredIfValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Boolean型のプロパティ(required)がtrueの場合に, プロパティ(target)が空でないことを検証します.
 */
@Constraint(validatedBy = RequiredIfValidator.class)
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(RepeatRequiredIf.class)
public @interface RequiredIf {
    // Repeatable through RepeatRequiredIf, so one class can declare several target/required pairs,
    // each reporting its own code().
    String message() default "invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /** 必須とするプロパティ名 */
    String target();

    /** 必須かどうかを表すBoolean型のプロパティ名 */
    String required();

    /** エラー時に項目に設定するエラーコード */
    ValidationErrorCode code();
}
