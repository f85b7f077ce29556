/*
 * Field constraint checked by PasswordValidator that the input matches the current administrator
 * password.
 */
package com.cybozu.remote.client.system.validation;

import com.cybozu.remote.client.system.validation.impl.PasswordValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 現在の管理者パスワードと一致することを検証します.
 */
@Constraint(validatedBy = PasswordValidator.class)
@Target({ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidPassword {
    // Generic error key; unlike the URL constraints, its documentation makes no exemption for null
    // or empty input.
    String message() default "invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
