package com.atlassian.sal.api.timezone;

import java.util.TimeZone;

/**
 * Stand-in for the Atlassian SAL time zone manager: the time zone the product shows dates in.
 */
public interface TimeZoneManager {

    TimeZone getDefaultTimeZone();
}
