package com.atlassian.greenhopper.service.sprint;

import org.joda.time.DateTime;

/**
 * Stand-in for the Jira Software sprint.
 */
public class Sprint {

    private final Long id;
    private final String name;
    private final DateTime startDate;
    private final DateTime endDate;

    public Sprint(Long id, String name, DateTime startDate, DateTime endDate) {
        this.id = id;
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public DateTime getEndDate() {
        return endDate;
    }
}
