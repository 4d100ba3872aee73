/*
 * Schedule resource integration tests run against Confluence, all behavior inherited.
 */
package it.com.tormevex.business.insights.confluence.rest;

import it.com.tormevex.business.insights.ScheduleResourceBase;

public class ScheduleResourceIT extends ScheduleResourceBase {

}
