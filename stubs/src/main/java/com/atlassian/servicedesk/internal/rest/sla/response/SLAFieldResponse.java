package com.atlassian.servicedesk.internal.rest.sla.response;

/**
 * Stand-in for the Jira Service Management REST response of an SLA custom field; {@code id} is its numeric id.
 */
public class SLAFieldResponse {

    public Long id;
}
