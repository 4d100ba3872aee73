package com.atlassian.business.insights.jira.extract.jsm;

/**
 * Supplies the data channels of Jira Service Management.
 */
public interface JsmDataChannelSupplier {
}
