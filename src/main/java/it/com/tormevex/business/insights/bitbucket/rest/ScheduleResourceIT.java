package it.com.tormevex.business.insights.bitbucket.rest;

import it.com.tormevex.business.insights.ScheduleResourceBase;

/**
 * Runs the shared schedule resource tests against Bitbucket.
 */
public class ScheduleResourceIT extends ScheduleResourceBase {}
