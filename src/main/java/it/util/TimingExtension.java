/*
 * A JUnit 5 extension that measures how long each test method runs and prints the result to
 * stdout. Before execution it stores the current time in an extension store scoped to the test.
 * After execution it removes that time and prints the difference in minutes and seconds, framed by
 * separator lines.
 */
package it.util;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.extension.AfterTestExecutionCallback;
import org.junit.jupiter.api.extension.BeforeTestExecutionCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

public class TimingExtension implements BeforeTestExecutionCallback, AfterTestExecutionCallback {

    /**
     * The store key, which is unique only within this extension's per-method namespace.
     */
    private static final String START_TIME = "start time";

    @Override
    public void beforeTestExecution(final ExtensionContext context) {
        getStore(context).put(START_TIME, System.currentTimeMillis());
    }

    @Override
    public void afterTestExecution(final ExtensionContext context) {
        final Method testMethod = context.getRequiredTestMethod();
        // This relies on beforeTestExecution having run for the same context. Removing the entry
        // leaves nothing behind for later tests.
        final long startTime = getStore(context).remove(START_TIME, long.class);
        final long duration = System.currentTimeMillis() - startTime;

        System.out.println("\n===========================================================================");
        // Seconds are the remainder after whole minutes, and milliseconds are dropped. For
        // example, 125400 ms gives 2 min, 5 sec, because 125 seconds minus 120 leaves 5.
        String readableDuration = String.format("%d min, %d sec",
                                                TimeUnit.MILLISECONDS.toMinutes(duration),
                                                TimeUnit.MILLISECONDS.toSeconds(duration) -
                                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
        System.out.println(String.format("Test [%s] took %s", testMethod.getName(), readableDuration));
        System.out.println("===========================================================================\n");
    }

    private ExtensionContext.Store getStore(final ExtensionContext context) {
        // The namespace combines this class and the test method, so the put and the remove reach
        // the same store and never collide with entries from other tests or extensions.
        return context.getStore(ExtensionContext.Namespace.create(getClass(), context.getRequiredTestMethod()));
    }


}
