/*
 * Immutable key and message pair for one REST error, built by Jackson from the keys key and
 * message. Two entries are equal when both strings match, with null matching null, and the hash is
 * built from the same two values.
 */
package com.atlassian.business.insights.core.rest.validation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * One error of a REST response: an i18n key and its message.
 */
public class DiagnosticDescription {

    private final String key;
    private final String message;

    @JsonCreator
    public DiagnosticDescription(@JsonProperty("key") String key, @JsonProperty("message") String message) {
        this.key = key;
        this.message = message;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DiagnosticDescription)) {
            return false;
        }
        DiagnosticDescription that = (DiagnosticDescription) o;
        return Objects.equals(key, that.key) && Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, message);
    }

    @Override
    public String toString() {
        // Prints without a class name, in the form {key=..., message=...}, so it reads briefly
        // inside a printed list of errors.
        return "{key=" + key + ", message=" + message + "}";
    }
}
