package com.atlassian.business.insights.utils.files;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of an exported CSV file, read by column name. An empty cell reads as {@code ""}, or as null through the
 * typed getters. Rows compare by identity, so equal rows of one file stay apart in a set.
 */
public class CsvRecord {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final List<String> headerNames;
    private final Map<String, String> cells;

    CsvRecord(List<String> headerNames, Map<String, String> cells) {
        this.headerNames = headerNames;
        this.cells = cells;
    }

    /**
     * The raw cell of a column; fails for a column the file does not have.
     */
    public String get(String column) {
        if (!cells.containsKey(column)) {
            throw new IllegalArgumentException("No column " + column + " in " + headerNames);
        }
        return cells.get(column);
    }

    public Long getLong(String column) {
        String cell = get(column);
        return cell.isEmpty() ? null : Long.valueOf(cell);
    }

    public Integer getInt(String column) {
        String cell = get(column);
        return cell.isEmpty() ? null : Integer.valueOf(cell);
    }

    /**
     * The cell as an ISO-8601 date-time, or null when empty.
     */
    public Instant getInstant(String column) {
        String cell = get(column);
        if (cell.isEmpty()) {
            return null;
        }
        try {
            return DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(cell, Instant::from);
        } catch (DateTimeParseException e) {
            return Instant.parse(cell);
        }
    }

    public Long getInstantAsEpochMilli(String column) {
        Instant instant = getInstant(column);
        return instant == null ? null : instant.toEpochMilli();
    }

    /**
     * The cell as a JSON array of strings; an empty cell is an empty list.
     */
    public List<String> getListFromJsonString(String column) {
        return readJson(column, new TypeReference<List<String>>() {}, Collections.emptyList());
    }

    /**
     * The cell as a JSON object; an empty cell is an empty map.
     */
    public Map<String, Object> getMapFromJsonString(String column) {
        return readJson(column, new TypeReference<Map<String, Object>>() {}, Collections.emptyMap());
    }

    public List<String> getHeaderNames() {
        return headerNames;
    }

    /**
     * Every cell by column name, in header order.
     */
    public Map<String, String> toMap() {
        return new LinkedHashMap<>(cells);
    }

    private <T> T readJson(String column, TypeReference<T> type, T whenBlank) {
        String cell = get(column);
        if (StringUtils.isBlank(cell)) {
            return whenBlank;
        }
        try {
            return MAPPER.readValue(cell, type);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException("Column " + column + " is not JSON: " + cell, e);
        }
    }

    @Override
    public String toString() {
        return cells.toString();
    }
}
