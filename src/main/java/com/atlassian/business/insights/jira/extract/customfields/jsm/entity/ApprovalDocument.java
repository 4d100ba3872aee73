/*
 * Record of one approval, created only through the nested Builder. builder(issueId) fixes the
 * issue id, the setters fill the other values in any order, and build copies the builder's current
 * values into a new document. The three user-id lists default to empty lists, while name, decision
 * and createdDate default to null. Equality and hashing cover all seven values, so two documents
 * match only when every value matches, including list order.
 */
package com.atlassian.business.insights.jira.extract.customfields.jsm.entity;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * One Service Management approval of an issue, as the approvals file holds it: its decision and the ids of the users
 * who approved, rejected, or had yet to decide.
 */
public final class ApprovalDocument {

    /**
     * Primitive and required by builder, so every document has an issue id, with no null case.
     */
    private final long issueId;
    private final String name;
    private final String decision;
    private final List<Long> approvals;
    private final List<Long> rejections;
    private final List<Long> otherApprovers;
    private final Instant createdDate;

    /**
     * Private, so the builder is the only way in. The lists are kept by reference, not copied, so
     * they stay shared with whoever passed them to the setters.
     */
    private ApprovalDocument(Builder builder) {
        this.issueId = builder.issueId;
        this.name = builder.name;
        this.decision = builder.decision;
        this.approvals = builder.approvals;
        this.rejections = builder.rejections;
        this.otherApprovers = builder.otherApprovers;
        this.createdDate = builder.createdDate;
    }

    public long getIssueId() {
        return issueId;
    }

    public String getName() {
        return name;
    }

    public String getDecision() {
        return decision;
    }

    public List<Long> getApprovals() {
        return approvals;
    }

    public List<Long> getRejections() {
        return rejections;
    }

    public List<Long> getOtherApprovers() {
        return otherApprovers;
    }

    public Instant getCreatedDate() {
        return createdDate;
    }

    /**
     * The only public entry point; the issue id cannot be changed later because the builder holds
     * it as final.
     */
    public static Builder builder(long issueId) {
        return new Builder(issueId);
    }

    /**
     * Builds an approval; the user lists are empty unless set.
     */
    public static final class Builder {
        private final long issueId;
        private String name;
        private String decision;
        /**
         * Defaults to an empty List.of, so a document built without calling the setter has no ids
         * rather than null; passing null to the setter still stores null.
         */
        private List<Long> approvals = List.of();
        private List<Long> rejections = List.of();
        private List<Long> otherApprovers = List.of();
        private Instant createdDate;

        private Builder(long issueId) {
            this.issueId = issueId;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDecision(String decision) {
            this.decision = decision;
            return this;
        }

        public Builder setApprovals(List<Long> approvals) {
            this.approvals = approvals;
            return this;
        }

        public Builder setRejections(List<Long> rejections) {
            this.rejections = rejections;
            return this;
        }

        public Builder setOtherApprovers(List<Long> otherApprovers) {
            this.otherApprovers = otherApprovers;
            return this;
        }

        public Builder setCreatedDate(Instant createdDate) {
            this.createdDate = createdDate;
            return this;
        }

        /**
         * Can be called more than once, and each call makes a new document from the values set so
         * far. For example, building, setting a new decision and building again gives two
         * documents that differ only in decision.
         */
        public ApprovalDocument build() {
            return new ApprovalDocument(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ApprovalDocument)) {
            return false;
        }
        ApprovalDocument that = (ApprovalDocument) o;
        // List equality is ordered, so approvals [1, 2] and [2, 1] make two documents unequal.
        return issueId == that.issueId && Objects.equals(name, that.name) && Objects.equals(decision, that.decision)
                && Objects.equals(approvals, that.approvals) && Objects.equals(rejections, that.rejections)
                && Objects.equals(otherApprovers, that.otherApprovers) && Objects.equals(createdDate, that.createdDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(issueId, name, decision, approvals, rejections, otherApprovers, createdDate);
    }

    @Override
    public String toString() {
        return "ApprovalDocument{issueId=" + issueId + ", name=" + name + ", decision=" + decision + ", approvals=" + approvals
                + ", rejections=" + rejections + ", otherApprovers=" + otherApprovers + ", createdDate=" + createdDate + "}";
    }
}
