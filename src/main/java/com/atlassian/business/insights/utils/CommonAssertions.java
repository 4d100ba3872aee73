package com.atlassian.business.insights.utils;

import com.atlassian.business.insights.utils.files.CsvRecord;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Assertions shared by the checks of exported CSV files.
 */
public final class CommonAssertions {

    /**
     * Date-times as Jira's REST API writes them, e.g. {@code 2020-10-12T22:01:59.000+0100}.
     */
    public static final DateTimeFormatter JIRA_REST_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private CommonAssertions() {
    }

    /**
     * Fails unless every column of the record has an expectation.
     */
    public static void assertAllHeadersAreTested(CsvRecord record, Map<String, Executable> expectations) {
        List<String> untested = record.getHeaderNames().stream()
                .filter(header -> !expectations.containsKey(header))
                .collect(Collectors.toList());
        assertTrue(untested.isEmpty(), "Columns without an expectation: " + untested);
    }

    /**
     * Fails unless every expected column is in the record's header.
     */
    public static void assertAllHeadersArePresent(CsvRecord record, List<String> expectedHeaders) {
        List<String> missing = expectedHeaders.stream()
                .filter(header -> !record.getHeaderNames().contains(header))
                .collect(Collectors.toList());
        assertTrue(missing.isEmpty(), "Missing columns: " + missing);
    }

    /**
     * Compares a value from the product's REST API with a CSV cell; a null value equals an empty cell.
     */
    public static void assertThatStringsEqual(String expected, String actual) {
        assertEquals(StringUtils.defaultString(expected), StringUtils.defaultString(actual));
    }

    /**
     * Compares a Jira REST date-time with an ISO-8601 CSV cell to the second; two blanks are equal.
     */
    public static void assertThatDatesEqual(String expectedJiraDate, String actualCsvDate) {
        if (StringUtils.isBlank(expectedJiraDate) && StringUtils.isBlank(actualCsvDate)) {
            return;
        }
        assertTrue(StringUtils.isNoneBlank(expectedJiraDate, actualCsvDate),
                "Expected " + expectedJiraDate + " but was " + actualCsvDate);
        Instant expected = ZonedDateTime.parse(expectedJiraDate, JIRA_REST_DATE_FORMAT).toInstant();
        Instant actual = DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(actualCsvDate, Instant::from);
        assertEquals(expected.truncatedTo(ChronoUnit.SECONDS), actual.truncatedTo(ChronoUnit.SECONDS));
    }

    /**
     * Compares two numbers written as strings; two blanks are equal.
     */
    public static void assertThatLongsEqual(String expected, String actual) {
        if (StringUtils.isBlank(expected) && StringUtils.isBlank(actual)) {
            return;
        }
        assertTrue(StringUtils.isNoneBlank(expected, actual), "Expected " + expected + " but was " + actual);
        assertEquals(Long.parseLong(expected), Long.parseLong(actual));
    }

    /**
     * Matches an instant within {@code [lower, upper]}.
     */
    public static Matcher<Instant> between(Instant lower, Instant upper) {
        return new TypeSafeMatcher<>() {
            @Override
            protected boolean matchesSafely(Instant instant) {
                return !instant.isBefore(lower) && !instant.isAfter(upper);
            }

            @Override
            public void describeTo(Description description) {
                description.appendText("an instant between ").appendValue(lower).appendText(" and ").appendValue(upper);
            }
        };
    }

    /**
     * Matches an ISO-8601 offset date-time within {@code [start, end]}; the start is taken to the second.
     */
    public static Matcher<String> isoDateStringBetweenMatcher(Instant start, Instant end) {
        Matcher<Instant> between = between(start.truncatedTo(ChronoUnit.SECONDS), end);
        return new TypeSafeMatcher<>() {
            @Override
            protected boolean matchesSafely(String date) {
                try {
                    return between.matches(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(date, Instant::from));
                } catch (DateTimeParseException e) {
                    return false;
                }
            }

            @Override
            public void describeTo(Description description) {
                description.appendText("an ISO offset date-time, ").appendDescriptionOf(between);
            }
        };
    }
}
