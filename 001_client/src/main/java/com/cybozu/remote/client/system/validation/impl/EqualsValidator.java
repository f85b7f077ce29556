/*
 * Compares two String properties of a bean, read by name through a Spring BeanWrapperImpl. A
 * mismatch is reported on the confirm property, with the annotation's error code as the message
 * template.
 */
package com.cybozu.remote.client.system.validation.impl;

import com.cybozu.remote.client.system.constant.ValidationErrorCode;
import com.cybozu.remote.client.system.validation.Equals;
import com.google.common.base.Strings;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.BeanWrapperImpl;

public class EqualsValidator implements ConstraintValidator<Equals, Object> {
    private String inputField;
    private String confirmField;
    private ValidationErrorCode code;

    @Override
    public void initialize(Equals equals) {
        inputField = equals.input();
        confirmField = equals.confirm();
        code = equals.code();
    }

    @Override
    public boolean isValid(Object o, ConstraintValidatorContext constraintValidatorContext) {
        var beanWrapper = new BeanWrapperImpl(o);
        var input = (String) beanWrapper.getPropertyValue(inputField);
        var confirm = (String) beanWrapper.getPropertyValue(confirmField);

        // Nulls become empty strings first, so a null input and an empty confirm count as equal.
        // Otherwise the comparison is exact and case-sensitive, so "abc" against "ABC" fails.
        if (Strings.nullToEmpty(input).equals(Strings.nullToEmpty(confirm))) { return true; }

        // Replaces the default bean-level message so the error appears against the confirm field.
        constraintValidatorContext.disableDefaultConstraintViolation();
        constraintValidatorContext
                .buildConstraintViolationWithTemplate(code.toString())
                .addPropertyNode(confirmField)
                .addConstraintViolation();
        return false;
    }
}
