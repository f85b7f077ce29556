/*
 * Accepts a null value or a List in which at least one element is non-empty after StringUtil.trim;
 * any other type fails.
 */
package com.cybozu.remote.client.system.validation.impl;

import com.cybozu.remote.client.system.validation.NotEmptyPaths;
import com.cybozu.remote.client.util.StringUtil;
import com.google.common.base.Strings;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.List;

public class NotEmptyPathsValidator implements ConstraintValidator<NotEmptyPaths, Object> {

    @Override
    public boolean isValid(Object o, ConstraintValidatorContext constraintValidatorContext) {
        if (o == null) { return true; }
        if (!(o instanceof List)) { return false; }

        // An empty list has no match and so fails, as does a list whose entries all trim to empty.
        return ((List<String>) o).stream()
                .map(StringUtil::trim)
                .anyMatch(elm -> !Strings.isNullOrEmpty(elm));
    }
}
