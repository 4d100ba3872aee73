package com.atlassian.business.insights.api.dataset;

import java.util.List;

/**
 * A versioned set of data channels that an export writes.
 */
public interface Dataset {

    List<DataChannel> getChannels();

    int getVersion();

    boolean isDeprecated();
}
