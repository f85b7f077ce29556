/*
 * Runtime-retained container that lets one type or annotation carry several RequiredIf constraints
 * at once.
 */
package com.cybozu.remote.client.system.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
public @interface RepeatRequiredIf {
    RequiredIf[] value();
}
