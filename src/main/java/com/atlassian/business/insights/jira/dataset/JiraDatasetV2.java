/*
 * Non-deprecated Jira dataset at version 2 whose channel list is decided once, in the constructor.
 * The issue channel always comes first, and a user channel follows only when the supplied flag is
 * true at construction time. The list is not rebuilt afterwards, so switching the user export on
 * or off only affects a dataset built later.
 */
package com.atlassian.business.insights.jira.dataset;

import com.atlassian.business.insights.api.dataset.DataChannel;
import com.atlassian.business.insights.api.dataset.Dataset;
import com.atlassian.business.insights.api.schema.Schema;
import com.atlassian.business.insights.jira.config.JiraExportConfigKeeper;
import com.atlassian.business.insights.jira.extract.jsm.JsmDataChannelSupplier;
import com.atlassian.business.insights.jira.extract.serialize.IssueToLogRecordConverter;
import com.atlassian.business.insights.jira.extract.stream.IssueStreamer;
import com.atlassian.business.insights.jira.extract.user.UserStreamer;
import com.atlassian.business.insights.jira.extract.user.UserToLogRecordConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Version 2 of the Jira dataset: the issue channel, and the user channel when the user export is on.
 */
public class JiraDatasetV2 implements Dataset {

    private final List<DataChannel> channels = new ArrayList<>();

    @SuppressWarnings("checkstyle:ParameterNumber")
    public JiraDatasetV2(IssueStreamer issueStreamer, IssueToLogRecordConverter issueConverter, Schema issueSchema,
                         BooleanSupplier userExportEnabled, UserStreamer userStreamer, UserToLogRecordConverter userConverter,
                         Schema userSchema, JsmDataChannelSupplier jsmDataChannelSupplier,
                         JiraExportConfigKeeper exportConfigKeeper) {
        channels.add(() -> issueSchema);
        // Evaluated once here. With the flag true, getChannels returns the issue channel and then
        // the user channel; with it false, only the issue channel.
        if (userExportEnabled.getAsBoolean()) {
            channels.add(() -> userSchema);
        }
    }

    @Override
    public List<DataChannel> getChannels() {
        return channels;
    }

    @Override
    public int getVersion() {
        return 2;
    }

    @Override
    public boolean isDeprecated() {
        return false;
    }
}
