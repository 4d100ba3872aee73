/*
 * Dataset that fixes its channel list at construction and returns constants for version and
 * deprecation, so every call to getChannels gives the same list.
 */
package com.atlassian.business.insights.jira.dataset;

import com.atlassian.business.insights.api.dataset.DataChannel;
import com.atlassian.business.insights.api.dataset.Dataset;
import com.atlassian.business.insights.api.schema.Schema;
import com.atlassian.business.insights.jira.extract.serialize.IssueToLogRecordConverter;
import com.atlassian.business.insights.jira.extract.stream.IssueStreamer;

import java.util.List;

/**
 * Version 1 of the Jira dataset, now deprecated: the issue channel only.
 */
public class JiraDatasetV1 implements Dataset {

    private final List<DataChannel> channels;

    public JiraDatasetV1(IssueStreamer issueStreamer, IssueToLogRecordConverter issueConverter, Schema issueSchema) {
        // DataChannel has one abstract method, so a lambda that returns the issue schema serves as
        // the channel. List.of makes the list unmodifiable, so callers cannot add channels.
        this.channels = List.of(() -> issueSchema);
    }

    @Override
    public List<DataChannel> getChannels() {
        return channels;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public boolean isDeprecated() {
        return true;
    }
}
