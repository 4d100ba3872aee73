package com.atlassian.business.insights.utils.async;

import java.util.concurrent.TimeUnit;

import org.hamcrest.Description;
import org.hamcrest.StringDescription;
import org.junit.jupiter.api.function.Executable;

/**
 * Polling helpers for state that a product reaches asynchronously.
 */
public final class AsyncTestUtils {

    private static final long PATIENT_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(60);
    private static final long PATIENT_INTERVAL_MS = TimeUnit.SECONDS.toMillis(1);

    private AsyncTestUtils() {
    }

    /**
     * Polls the condition every {@code intervalMs} until it holds; fails with its description after {@code timeoutMs}.
     */
    public static void waitFor(WaitCondition condition, long timeoutMs, long intervalMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.test()) {
            if (System.currentTimeMillis() >= deadline) {
                Description description = new StringDescription();
                condition.describeFailure(description);
                throw new AssertionError("Timed out after " + timeoutMs + " ms: " + description);
            }
            sleep(intervalMs);
        }
    }

    /**
     * A condition that runs the block each time it is tested and holds once the block completes without throwing.
     */
    public static WaitCondition exceptionCatchingWaitCondition(Executable block) {
        return new WaitCondition() {
            private Throwable lastFailure;

            @Override
            public boolean test() {
                try {
                    block.execute();
                    return true;
                } catch (Throwable t) {
                    lastFailure = t;
                    return false;
                }
            }

            @Override
            public void describeFailure(Description description) {
                description.appendText("the block kept failing; last failure: ").appendValue(lastFailure);
            }
        };
    }

    /**
     * Retries the assertions until they pass; rethrows the last failure after a minute.
     */
    public static void waitPatientlyForAssertions(Executable assertions) {
        long deadline = System.currentTimeMillis() + PATIENT_TIMEOUT_MS;
        while (true) {
            try {
                assertions.execute();
                return;
            } catch (Throwable t) {
                if (System.currentTimeMillis() >= deadline) {
                    throw t instanceof AssertionError ? (AssertionError) t : new AssertionError(t);
                }
            }
            sleep(PATIENT_INTERVAL_MS);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
