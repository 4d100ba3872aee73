package com.atlassian.servicedesk.internal.rest.sla.response;

import java.util.List;

/**
 * Stand-in for the Jira Service Management REST response listing the SLA custom fields.
 */
public class SLAFieldListResponse {

    public List<SLAFieldResponse> fields;
}
