/*
 * Accepts null or a string that parses as a LocalDate under the pattern given in the Date
 * annotation.
 */
package com.cybozu.remote.client.system.validation.impl;

import com.cybozu.remote.client.system.validation.Date;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class DateValidator implements ConstraintValidator<Date, Object> {
    private DateTimeFormatter formatter;

    @Override
    public void initialize(Date constraintAnnotation) {
        // Built once in initialize and reused for each isValid call.
        this.formatter = DateTimeFormatter.ofPattern(constraintAnnotation.format());
    }

    @Override
    public boolean isValid(Object o, ConstraintValidatorContext constraintValidatorContext) {
        if (o == null) { return true; }
        String value = (String) o;
        try {
            // Under the default smart resolver, day 31 in a 30-day month becomes the month's last
            // day instead of being rejected. Trailing text throws, which gives false.
            LocalDate.parse(value, this.formatter);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}
