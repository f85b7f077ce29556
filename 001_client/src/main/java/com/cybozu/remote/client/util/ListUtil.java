/*
 * Null-safe helpers that build lists from varargs, dropping null entries.
 */
package com.cybozu.remote.client.util;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class ListUtil {
    public static boolean isNullOrEmpty(Collection<?> target) {
        return target == null || target.isEmpty();
    }

    /**
     * Nulls are dropped before toString and empty strings after it, so (1, null, "") yields ["1"].
     * A null array gives a new empty ArrayList.
     */
    public static <T> List<String> asStringList(T... array) {
        if (array == null) {
            return Lists.newArrayList();
        }
        return Arrays.stream(array)
                .filter(Objects::nonNull)
                .map(Object::toString)
                .filter(item -> !Strings.isNullOrEmpty(item))
                .collect(Collectors.toList());
    }

    /**
     * A null or empty array returns the shared immutable empty list, so callers must not add to
     * it.
     */
    public static <T> List<T> asList(T... array) {
        if (array == null || array.length == 0) {
            return Collections.emptyList();
        }
        return Lists.newArrayList(array).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
