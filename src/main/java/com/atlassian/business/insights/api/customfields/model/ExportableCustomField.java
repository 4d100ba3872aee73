/*
 * Immutable value of one custom field holding four strings, which Jackson builds from JSON through
 * the annotated constructor using the keys id, name, description and type. Two instances are equal
 * when all four values match, with null matching null. The hash is built from the same four
 * values, so equality and hashing stay consistent.
 */
package com.atlassian.business.insights.api.customfields.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A custom field that the export can write, as listed by {@code GET /customfields}.
 */
public class ExportableCustomField {

    private final String id;
    private final String name;
    private final String description;
    private final String type;

    @JsonCreator
    public ExportableCustomField(@JsonProperty("id") String id,
                                 @JsonProperty("name") String name,
                                 @JsonProperty("description") String description,
                                 @JsonProperty("type") String type) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExportableCustomField)) {
            return false;
        }
        ExportableCustomField that = (ExportableCustomField) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name)
                && Objects.equals(description, that.description) && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, description, type);
    }

    @Override
    public String toString() {
        // Leaves the description out, so two fields that differ only in description print alike
        // but are still unequal.
        return "ExportableCustomField{id=" + id + ", name=" + name + ", type=" + type + "}";
    }
}
