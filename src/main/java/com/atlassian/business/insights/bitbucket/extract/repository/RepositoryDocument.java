package com.atlassian.business.insights.bitbucket.extract.repository;

import org.apache.commons.lang3.StringUtils;

/**
 * A Bitbucket repository as the repositories file holds it.
 */
public final class RepositoryDocument {

    private RepositoryDocument() {
    }

    /**
     * The exported form of an enum-like value, e.g. the project type {@code NORMAL} becomes {@code Normal}; null stays
     * null.
     */
    public static String uppercaseFirstLetterThenLowerCase(String value) {
        return value == null ? null : StringUtils.capitalize(value.toLowerCase());
    }
}
