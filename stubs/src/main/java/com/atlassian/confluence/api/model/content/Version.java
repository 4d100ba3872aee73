package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.people.Person;

import org.joda.time.DateTime;

/**
 * Stand-in for the Confluence API version of a piece of content.
 */
public final class Version {

    private final int number;
    private final String message;
    private final Person by;
    private final DateTime when;

    private Version(VersionBuilder builder) {
        this.number = builder.number;
        this.message = builder.message;
        this.by = builder.by;
        this.when = builder.when;
    }

    public static VersionBuilder builder() {
        return new VersionBuilder();
    }

    public int getNumber() {
        return number;
    }

    public String getMessage() {
        return message;
    }

    public Person getBy() {
        return by;
    }

    public DateTime getWhen() {
        return when;
    }

    /**
     * Builds a version.
     */
    public static final class VersionBuilder {
        private int number;
        private String message;
        private Person by;
        private DateTime when;

        public VersionBuilder number(int number) {
            this.number = number;
            return this;
        }

        public VersionBuilder message(String message) {
            this.message = message;
            return this;
        }

        public VersionBuilder by(Person by) {
            this.by = by;
            return this;
        }

        public VersionBuilder when(DateTime when) {
            this.when = when;
            return this;
        }

        public Version build() {
            return new Version(this);
        }
    }
}
