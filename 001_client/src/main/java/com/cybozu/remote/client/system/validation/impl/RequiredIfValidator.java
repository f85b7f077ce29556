/*
 * Validates a bean so that one named property must hold a value whenever another, Boolean property
 * is true. initialize stores the two property names and the error code from the annotation.
 * isValid then reads both properties from the bean by name through a Spring BeanWrapper.
 */
package com.cybozu.remote.client.system.validation.impl;

import com.cybozu.remote.client.system.constant.ValidationErrorCode;
import com.cybozu.remote.client.system.validation.RequiredIf;
import com.cybozu.remote.client.util.StringUtil;
import com.google.common.base.Strings;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.List;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

public class RequiredIfValidator implements ConstraintValidator<RequiredIf, Object> {
    private String targetField;
    private String requiredField;
    private ValidationErrorCode code;

    @Override
    public void initialize(final RequiredIf constraintAnnotation) {
        targetField = constraintAnnotation.target();
        requiredField = constraintAnnotation.required();
        code = constraintAnnotation.code();
    }

    @Override
    public boolean isValid(final Object value, final ConstraintValidatorContext constraintValidatorContext) {
        final BeanWrapper beanWrapper = new BeanWrapperImpl(value);
        final Object target = beanWrapper.getPropertyValue(targetField);
        final Boolean required = (Boolean) beanWrapper.getPropertyValue(requiredField);
        // A null flag fails with the annotation's default message, since the custom violation
        // below is never built.
        if (required == null) {
            return false;
        }
        if (!required) {
            return true;
        }
        // A list passes if any element is non-empty after trimming: [" ", "a"] passes, while [" "]
        // or an empty list reaches the error below.
        if (target instanceof List) {
            if (((List<String>) target).stream().map(StringUtil::trim).anyMatch(elm -> !Strings.isNullOrEmpty(elm))) {
                return true;
            }
        } else if (target instanceof Integer) {
            return true;
        } else {
            if (!Strings.isNullOrEmpty(StringUtil.trim((String) target))) {
                return true;
            }
        }
        // The error code's text replaces the default message and is bound to the target property,
        // so the error shows on that field.
        constraintValidatorContext.disableDefaultConstraintViolation();
        constraintValidatorContext.buildConstraintViolationWithTemplate(code.toString()).addPropertyNode(targetField).addConstraintViolation();
        return false;
    }
}
