/*
 * Null-tolerant BigDecimal helpers: parsing that yields null instead of throwing, and numeric
 * equality.
 */
package com.cybozu.remote.client.util;

import com.google.common.base.Strings;

import java.math.BigDecimal;

public class BigDecimalUtil {
    public static BigDecimal createBigDecimal(final String target) {
        if (Strings.isNullOrEmpty(target)) {
            return null;
        }
        try {
            return new BigDecimal(target);
        } catch (final Exception e) {
            return null;
        }
    }

    public static boolean equals(final BigDecimal value1, final BigDecimal value2) {
        if (value1 == null || value2 == null) {
            return (value1 == value2);
        }
        // compareTo ignores scale, so 1.0 and 1.00 count as equal here, unlike BigDecimal.equals.
        return (value1.compareTo(value2) == 0);
    }
}
