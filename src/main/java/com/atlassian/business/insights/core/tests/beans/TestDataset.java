/*
 * Dataset whose channels, version and deprecation flag are fixed by whoever constructs it. It
 * returns each value as given and uses the name only as its toString, so it prints readably in
 * test output.
 */
package com.atlassian.business.insights.core.tests.beans;

import com.atlassian.business.insights.api.dataset.DataChannel;
import com.atlassian.business.insights.api.dataset.Dataset;

import java.util.List;

/**
 * A dataset built by a test to state which schema versions it expects.
 */
public class TestDataset implements Dataset {

    private final String name;
    private final List<DataChannel> channels;
    private final int version;
    private final boolean deprecated;

    public TestDataset(String name, List<DataChannel> channels, int version, boolean deprecated) {
        this.name = name;
        // Stored by reference, not copied, so later changes to the caller's list show through
        // getChannels.
        this.channels = channels;
        this.version = version;
        this.deprecated = deprecated;
    }

    @Override
    public List<DataChannel> getChannels() {
        return channels;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public boolean isDeprecated() {
        return deprecated;
    }

    @Override
    public String toString() {
        return name;
    }
}
