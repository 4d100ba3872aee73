package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.Reference;
import com.atlassian.confluence.api.model.people.Person;

import org.joda.time.DateTime;

/**
 * Stand-in for the Confluence API history of a piece of content.
 */
public final class History {

    private final Person createdBy;
    private final DateTime createdDate;
    private final Reference<Version> lastUpdatedRef;

    public History(Person createdBy, DateTime createdDate, Version lastUpdated) {
        this.createdBy = createdBy;
        this.createdDate = createdDate;
        // A null version gives an absent reference; unlike Confluence, this stub has no collapsed
        // one.
        this.lastUpdatedRef = new Reference<>(lastUpdated);
    }

    public Person getCreatedBy() {
        return createdBy;
    }

    public DateTime getCreatedDate() {
        return createdDate;
    }

    public Reference<Version> getLastUpdatedRef() {
        return lastUpdatedRef;
    }
}
