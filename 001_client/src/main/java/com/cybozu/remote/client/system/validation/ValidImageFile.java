/*
 * Declares a class-level constraint that ImageFileValidator checks, and that validator receives
 * the annotation's name and body attributes. The nested List holder lets one type carry several of
 * these constraints.
 */
package com.cybozu.remote.client.system.validation;

import com.cybozu.remote.client.system.validation.impl.ImageFileValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Constraint(validatedBy = ImageFileValidator.class)
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidImageFile {
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    String message() default "";

    // Every use must give name, while body may be left out.
    String name();
    String body() default "";

    @Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
    @Retention(RetentionPolicy.RUNTIME)
    @interface List {
        ValidImageFile[] value();
    }
}
