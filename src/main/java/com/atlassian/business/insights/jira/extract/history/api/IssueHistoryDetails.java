/*
 * Holds one changed field from an issue's change history, where any constructor argument may be
 * null. Each getter wraps its field in Optional, so a missing value reaches callers as an empty
 * Optional rather than null. Two getters also reshape the value on the way out: the stored
 * timestamp becomes an Instant, and an empty author key counts as absent.
 */
package com.atlassian.business.insights.jira.extract.history.api;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;

/**
 * One changed field of an issue's change history, as the issue history file holds it.
 */
public class IssueHistoryDetails {

    private final Long issueId;
    private final Long changelogId;
    private final Timestamp createdDate;
    private final String fieldType;
    private final String field;
    private final String from;
    private final String fromString;
    private final String to;
    /**
     * A plain field unrelated to Object.toString(), which this class does not override;
     * getToString reads it.
     */
    private final String toString;
    private final String authorKey;
    private final Long authorId;
    /**
     * Kept as the caller's own map, not a copy, so later changes to that map show through
     * getAdditionalInformation.
     */
    private final Map<String, Object> additionalInformation;

    /**
     * Twelve positional parameters, several sharing a type, so swapping two of them still
     * compiles; none is checked for null.
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    public IssueHistoryDetails(Long issueId, Long changelogId, Timestamp createdDate, String fieldType, String field,
                               String from, String fromString, String to, String toString, String authorKey, Long authorId,
                               Map<String, Object> additionalInformation) {
        this.issueId = issueId;
        this.changelogId = changelogId;
        this.createdDate = createdDate;
        this.fieldType = fieldType;
        this.field = field;
        this.from = from;
        this.fromString = fromString;
        this.to = to;
        this.toString = toString;
        this.authorKey = authorKey;
        this.authorId = authorId;
        this.additionalInformation = additionalInformation;
    }

    public Optional<Long> getIssueId() {
        return Optional.ofNullable(issueId);
    }

    public Optional<Long> getChangelogId() {
        return Optional.ofNullable(changelogId);
    }

    public Optional<Instant> getCreatedDate() {
        // The conversion runs only when a timestamp is present; Timestamp.toInstant keeps the
        // nanoseconds.
        return Optional.ofNullable(createdDate).map(Timestamp::toInstant);
    }

    public Optional<String> getFieldType() {
        return Optional.ofNullable(fieldType);
    }

    public Optional<String> getField() {
        return Optional.ofNullable(field);
    }

    public Optional<String> getFrom() {
        return Optional.ofNullable(from);
    }

    public Optional<String> getFromString() {
        return Optional.ofNullable(fromString);
    }

    public Optional<String> getTo() {
        return Optional.ofNullable(to);
    }

    public Optional<String> getToString() {
        return Optional.ofNullable(toString);
    }

    /**
     * The key of the user who made the change; empty for an anonymous change.
     */
    public Optional<String> getAuthorKey() {
        // Both null and "" become an empty Optional, so callers cannot tell the two apart.
        return Optional.ofNullable(authorKey).filter(key -> !key.isEmpty());
    }

    public Optional<Long> getAuthorId() {
        return Optional.ofNullable(authorId);
    }

    public Optional<Map<String, Object>> getAdditionalInformation() {
        return Optional.ofNullable(additionalInformation);
    }
}
