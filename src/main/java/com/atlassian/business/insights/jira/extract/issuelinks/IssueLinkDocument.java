/*
 * Carries one issue link between two issue ids as an immutable value. Equality covers every field,
 * so duplicate rows collapse in sets and maps. The ids are primitive longs and cannot be null;
 * only the type name can.
 */
package com.atlassian.business.insights.jira.extract.issuelinks;

import java.util.Objects;

/**
 * One direction of an issue link, as the issue links file holds it: a link appears once from each of its issues,
 * with the link type's name for that direction.
 */
public class IssueLinkDocument {

    private final long inwardIssueId;
    private final long outwardIssueId;
    private final long linkTypeId;
    private final String linkType;
    private final long linkId;

    public IssueLinkDocument(long inwardIssueId, long outwardIssueId, long linkTypeId, String linkType, long linkId) {
        this.inwardIssueId = inwardIssueId;
        this.outwardIssueId = outwardIssueId;
        this.linkTypeId = linkTypeId;
        this.linkType = linkType;
        this.linkId = linkId;
    }

    public long getInwardIssueId() {
        return inwardIssueId;
    }

    public long getOutwardIssueId() {
        return outwardIssueId;
    }

    public long getLinkTypeId() {
        return linkTypeId;
    }

    public String getLinkType() {
        return linkType;
    }

    public long getLinkId() {
        return linkId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof rather than a class check, so a subclass with the same field values
        // compares equal.
        if (!(o instanceof IssueLinkDocument)) {
            return false;
        }
        IssueLinkDocument that = (IssueLinkDocument) o;
        // Keep these five fields the same as in hashCode; adding a field to one and not the other
        // breaks hashing.
        return inwardIssueId == that.inwardIssueId && outwardIssueId == that.outwardIssueId && linkTypeId == that.linkTypeId
                && Objects.equals(linkType, that.linkType) && linkId == that.linkId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(inwardIssueId, outwardIssueId, linkTypeId, linkType, linkId);
    }

    @Override
    public String toString() {
        // Renders the link as an arrow: ids 10 and 20, type blocks with id 3, and link 7 give
        // IssueLinkDocument{10 -blocks(3)-> 20, linkId=7}.
        return "IssueLinkDocument{" + inwardIssueId + " -" + linkType + "(" + linkTypeId + ")-> " + outwardIssueId
                + ", linkId=" + linkId + "}";
    }
}
