/*
 * Checks on a whole bean that the time in the end property comes strictly after the time in the
 * start property. Both properties are read by name through a Spring BeanWrapperImpl and parsed
 * with one fixed pattern. Missing or unparsable values pass, so only two well-formed values can
 * fail. A failure is reported on the end field, with the annotation's code as the message.
 */
package com.cybozu.remote.client.system.validation.impl;

import com.cybozu.remote.client.system.constant.ValidationErrorCode;
import com.cybozu.remote.client.system.validation.ValidDuration;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.springframework.beans.BeanWrapperImpl;

public class DurationValidator implements ConstraintValidator<ValidDuration, Object> {
    /**
     * The pattern is set here, not taken from the annotation, so both properties must hold a date
     * and a time to the second, separated by a space.
     */
    private static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");

    private String startField;
    private String endField;
    private ValidationErrorCode code;

    @Override
    public void initialize(ValidDuration validDuration) {
        startField = validDuration.start();
        endField = validDuration.end();
        code = validDuration.code();
    }

    @Override
    public boolean isValid(Object o, ConstraintValidatorContext constraintValidatorContext) {
        var beanWrapper = new BeanWrapperImpl(o);
        var startStr = (String) beanWrapper.getPropertyValue(startField);
        var endStr = (String) beanWrapper.getPropertyValue(endField);
        if (startStr == null || endStr == null) {
            return true;
        }

        LocalDateTime start;
        LocalDateTime end;
        try {
            start = LocalDateTime.parse(startStr, DATETIME_FORMATTER);
            end = LocalDateTime.parse(endStr, DATETIME_FORMATTER);
        } catch (DateTimeParseException e) {
            return true;
        }
        // The comparison is strict, so equal values, such as both at 10:00:00 on the same day,
        // fail.
        if (end.isAfter(start)) {
            return true;
        }

        // Drops the default class-level message so that only the violation built below, tied to
        // the end property, is reported.
        constraintValidatorContext.disableDefaultConstraintViolation();
        constraintValidatorContext
                .buildConstraintViolationWithTemplate(code.toString())
                .addPropertyNode(endField)
                .addConstraintViolation();
        return false;
    }
}
