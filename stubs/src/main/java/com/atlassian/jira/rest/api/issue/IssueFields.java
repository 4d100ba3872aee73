package com.atlassian.jira.rest.api.issue;

import com.fasterxml.jackson.annotation.JsonAnyGetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Jira's REST API bean of the fields of an issue request; custom fields serialize as
 * {@code "customfield_<id>": value}.
 */
public class IssueFields {

    private final Map<String, Object> fields = new LinkedHashMap<>();

    public IssueFields customField(Long customFieldId, Object value) {
        fields.put("customfield_" + customFieldId, value);
        return this;
    }

    @JsonAnyGetter
    public Map<String, Object> getFields() {
        return fields;
    }
}
