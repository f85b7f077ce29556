/*
 * Parses text with a caller-supplied DateFormat into a java.sql.Date, returning null for null or
 * empty input.
 */
package com.cybozu.remote.client.util;

import com.google.common.base.Strings;

import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;

public class DateUtil {
    public static Date parse(final String target, final DateFormat format) {
        if (Strings.isNullOrEmpty(target)) {
            return null;
        }
        try {
            final java.util.Date date = format.parse(target);
            return new Date(date.getTime());
        } catch (final ParseException e) {
            // Unparseable text becomes an unchecked exception that wraps the ParseException.
            throw new RuntimeException(e);
        }
    }
}
