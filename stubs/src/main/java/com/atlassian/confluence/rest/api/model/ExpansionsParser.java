package com.atlassian.confluence.rest.api.model;

import com.atlassian.confluence.api.model.Expansion;

import java.util.Arrays;

/**
 * Stand-in for the Confluence REST parser of comma-separated expansions.
 */
public final class ExpansionsParser {

    private ExpansionsParser() {
    }

    public static Expansion[] parse(String commaSeparated) {
        return Arrays.stream(commaSeparated.split(",")).map(String::trim).map(Expansion::new).toArray(Expansion[]::new);
    }
}
