package com.atlassian.jira.testkit.client.restclient;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Stand-in for the Jira test-kit REST bean of an issue's change log.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChangeLog {

    public List<History> histories;

    /**
     * One change: who made it, when, and the fields it changed.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class History {
        public Long id;
        public Author author;
        public String created;
        public List<HistoryItem> items;
    }

    /**
     * The user who made a change.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Author {
        public String key;
    }

    /**
     * One changed field.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class HistoryItem {
        private String field;
        private String fieldtype;
        private String from;
        private String fromString;
        private String to;
        private String toString;

        public String getField() {
            return field;
        }

        public String getFieldtype() {
            return fieldtype;
        }

        public String getFrom() {
            return from;
        }

        public String getFromString() {
            return fromString;
        }

        public String getTo() {
            return to;
        }

        public String getToString() {
            return toString;
        }
    }
}
