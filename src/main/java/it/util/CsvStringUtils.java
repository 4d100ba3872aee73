/*
 * Map null or empty CSV strings to null and pass other values through, either unchanged or parsed
 * to a Long.
 */
package it.util;

import javax.annotation.Nullable;

public final class CsvStringUtils {

    private CsvStringUtils() {
    }

    @Nullable
    public static String blankToNullString(@Nullable final String value) {
        return value == null || value.length() == 0 ? null : value;
    }

    @Nullable
    public static Long blankToNullLong(@Nullable final String stringifiedLong) {
        // A blank of only spaces has nonzero length, so parseLong gets it and throws
        // NumberFormatException, as it does for any non-numeric text.
        return stringifiedLong == null || stringifiedLong.length() == 0 ? null : Long.parseLong(stringifiedLong);
    }
}
