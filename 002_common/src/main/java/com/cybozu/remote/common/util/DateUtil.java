/*
 * Wraps java.time formatting and parsing so that a null date, or a null or empty string, yields
 * null instead of an exception.
 */
package com.cybozu.remote.common.util;

import com.google.common.base.Strings;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateUtil {
  public static String format(LocalDateTime dateTime, DateTimeFormatter format) {
    if (dateTime == null) {
      return null;
    }
    return dateTime.format(format);
  }

  public static String format(LocalDate date, DateTimeFormatter format) {
    if (date == null) {
      return null;
    }
    return date.format(format);
  }

  public static LocalDateTime parseAsLocalDateTime(String dateTimeStr,
      DateTimeFormatter format) {
    // A string of spaces is not empty, so it reaches parse and fails there.
    if (Strings.isNullOrEmpty(dateTimeStr)) {
      return null;
    }
    // Text that does not fit the formatter still throws DateTimeParseException from java.time.
    return LocalDateTime.parse(dateTimeStr, format);
  }

  public static LocalDate parseAsLocalDate(String dateStr,
      DateTimeFormatter format) {
    if (Strings.isNullOrEmpty(dateStr)) {
      return null;
    }
    return LocalDate.parse(dateStr, format);
  }
}
