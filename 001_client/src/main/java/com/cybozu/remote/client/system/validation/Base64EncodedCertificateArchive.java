/*
 * Bean Validation constraint on a field holding a Base64-encoded certificate archive, checked by
 * ArchiveValidator and skipped for null or empty values.
 */
package com.cybozu.remote.client.system.validation;

import com.cybozu.remote.client.system.validation.impl.ArchiveValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Base64エンコードされた証明書アーカイブとして有効であることを検証します. 空文字列とnullは検証しません.
 */
@Constraint(validatedBy = ArchiveValidator.class)
@Target({ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Base64EncodedCertificateArchive {
    // An error key rather than display text; it separates archive failures from the generic
    // invalid key used by the other constraints.
    String message() default "invalid_archive";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
