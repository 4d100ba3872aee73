package com.atlassian.bitbucket.test;

/**
 * Stand-in for the Bitbucket functional-test throwable utilities.
 */
public final class ThrowableUtils {

    private ThrowableUtils() {
    }

    /**
     * Throws the throwable as it is, checked or not.
     */
    public static RuntimeException throwUnchecked(Throwable throwable) {
        throw ThrowableUtils.<RuntimeException>sneaky(throwable);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
