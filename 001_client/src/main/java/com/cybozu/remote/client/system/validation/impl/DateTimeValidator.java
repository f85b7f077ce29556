/*
 * Checks that a string matches the date-time pattern set in the DateTime annotation, and lets null
 * pass so other constraints can handle it.
 */
package com.cybozu.remote.client.system.validation.impl;

import com.cybozu.remote.client.system.validation.DateTime;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class DateTimeValidator implements ConstraintValidator<DateTime, Object> {
    private DateTimeFormatter formatter;

    @Override
    public void initialize(DateTime constraintAnnotation) {
        // The formatter is built once per validator instance so each isValid call can reuse it,
        // and it uses the default smart resolver style.
        this.formatter = DateTimeFormatter.ofPattern(constraintAnnotation.format());
    }

    @Override
    public boolean isValid(Object o, ConstraintValidatorContext constraintValidatorContext) {
        if (o == null) { return true; }
        String value = (String) o;
        try {
            // LocalDateTime needs both date and time fields, so a pattern with only a date part
            // makes every value fail. Text left over after the pattern also throws, which gives
            // false.
            LocalDateTime.parse(value, this.formatter);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}
