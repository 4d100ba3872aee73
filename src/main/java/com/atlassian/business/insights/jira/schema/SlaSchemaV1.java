package com.atlassian.business.insights.jira.schema;

import com.atlassian.business.insights.api.schema.FileSchema;
import com.atlassian.business.insights.jira.extract.customfields.api.JiraApplicationsDetector;

import java.util.List;
import java.util.Map;

/**
 * The schema of the exported Service Management SLA cycles file.
 */
public class SlaSchemaV1 implements FileSchema {

    private final FileSchema slaCycles = new ColumnsFileSchema("sla_cycles", List.of(
            "issue_id", "sla_id", "sla_name", "cycle_type", "start_time", "stop_time", "paused", "goal_duration",
            "elapsed_time", "remaining_time"));

    /**
     * @param jiraApplicationsDetector tells whether Service Management, whose SLAs the file holds, is installed
     */
    public SlaSchemaV1(JiraApplicationsDetector jiraApplicationsDetector) {
    }

    @Override
    public String getFileNamePrefix() {
        return slaCycles.getFileNamePrefix();
    }

    @Override
    public Map<String, String> getFields() {
        return slaCycles.getFields();
    }
}
