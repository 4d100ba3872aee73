package com.atlassian.business.insights.utils.async;

import org.hamcrest.Description;

/**
 * A condition polled by {@link AsyncTestUtils#waitFor(WaitCondition, long, long)}.
 */
public interface WaitCondition {

    /**
     * Whether the awaited state has been reached.
     */
    boolean test();

    /**
     * Describes what was awaited, for the failure message on timeout.
     */
    void describeFailure(Description description);
}
