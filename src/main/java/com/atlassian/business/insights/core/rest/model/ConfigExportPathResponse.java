/*
 * Immutable response body that pairs the export root path with a flag telling whether a custom
 * path is set. Jackson reads it from the keys rootExportPath and customPathSet and ignores other
 * keys.
 */
package com.atlassian.business.insights.core.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of {@code /config/export-path}: the export root in force.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigExportPathResponse {

    private final String rootExportPath;
    /**
     * Primitive, so a missing customPathSet key reads as false.
     */
    private final boolean customPathSet;

    @JsonCreator
    public ConfigExportPathResponse(@JsonProperty("rootExportPath") String rootExportPath,
                                    @JsonProperty("customPathSet") boolean customPathSet) {
        this.rootExportPath = rootExportPath;
        this.customPathSet = customPathSet;
    }

    public String getRootExportPath() {
        return rootExportPath;
    }

    public boolean isCustomPathSet() {
        return customPathSet;
    }
}
