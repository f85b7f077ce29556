/*
 * Class-level constraint checked by DurationValidator that the end timestamp is later than the
 * start timestamp, both named by property and in uuuu-MM-dd HH:mm:ss format.
 */
package com.cybozu.remote.client.system.validation;

import com.cybozu.remote.client.system.constant.ValidationErrorCode;
import com.cybozu.remote.client.system.validation.impl.DurationValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 期間の終了(end)が開始(start)より後であることを検証します. 書式は uuuu-MM-dd HH:mm:ss です. エラーは終了のプロパティに設定します.
 */
@Constraint(validatedBy = DurationValidator.class)
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidDuration {
    // Generic message key; the end property receives the error code from code(), which must be
    // given at each use.
    String message() default "invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /** 開始日時のプロパティ名 */
    String start();

    /** 終了日時のプロパティ名 */
    String end();

    /** エラー時に項目に設定するエラーコード */
    ValidationErrorCode code();
}
