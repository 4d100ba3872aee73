/*
 * Holds one issue's custom field as its ID, name and expected value, plus an optional callback
 * that takes two strings. Every field is final and is read only through getters.
 */
package helpers;

import java.util.function.BiConsumer;

public class SimpleCustomField {

    private final String issueId;
    private final String fieldId;
    private final String fieldName;
    private final String fieldValue;
    /**
     * Optional check of the value exported for this custom field.
     * Null when the field is created with the four-argument constructor.
     */
    private final BiConsumer<String, String> customValueAsserter;

    public SimpleCustomField(String issueId, String fieldId, String fieldName, String fieldValue) {
        this.issueId = issueId;
        this.fieldId = fieldId;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
        this.customValueAsserter = null;
    }

    /**
     * This constructor stores the given two-string callback; passing null gives the same object as
     * the four-argument constructor.
     */
    public SimpleCustomField(
        String issueId,
        String fieldId,
        String fieldName,
        String fieldValue,
        BiConsumer<String, String> customValueAsserter
    ) {
        this.issueId = issueId;
        this.fieldId = fieldId;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
        this.customValueAsserter = customValueAsserter;
    }

    /**
     * Callers should check for null before invoking the result.
     */
    public BiConsumer<String, String> getCustomValueAsserter() {
        return customValueAsserter;
    }

    public String getIssueId() {
        return issueId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }
}
