/*
 * Checks that a string parses as an int within the inclusive min and max taken from the Number
 * annotation; null or empty passes.
 */
package com.cybozu.remote.client.system.validation.impl;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class NumberValidator implements ConstraintValidator<com.cybozu.remote.client.system.validation.Number, Object> {

    private int min;
    private int max;

    @Override
    public void initialize(com.cybozu.remote.client.system.validation.Number constraintAnnotation) {
        min = constraintAnnotation.min();
        max = constraintAnnotation.max();
    }

    @Override
    public boolean isValid(Object o, ConstraintValidatorContext constraintValidatorContext) {
        if (Strings.isNullOrEmpty((String) o)) {
            return true;
        }
        // Ints.tryParse returns null instead of throwing for non-numeric or out-of-range text,
        // such as "12a" or "99999999999".
        var number = Ints.tryParse((String) o);
        if (number == null) {
            return false;
        }
        // Both bounds are inclusive: with min 1 and max 10, "10" passes and "11" fails.
        if (number < min || number > max) {
            return false;
        }
        return true;
    }
}
