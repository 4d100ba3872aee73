package com.atlassian.bitbucket.dmz.build.status;

/**
 * Stand-in for the Bitbucket test results of a build.
 */
public final class SimpleTestResults {

    private final int failed;
    private final int skipped;
    private final int successful;

    private SimpleTestResults(Builder builder) {
        this.failed = builder.failed;
        this.skipped = builder.skipped;
        this.successful = builder.successful;
    }

    public int getFailed() {
        return failed;
    }

    public int getSkipped() {
        return skipped;
    }

    public int getSuccessful() {
        return successful;
    }

    /**
     * Builds test results.
     */
    public static final class Builder {
        private int failed;
        private int skipped;
        private int successful;

        public Builder failed(int failed) {
            this.failed = failed;
            return this;
        }

        public Builder skipped(int skipped) {
            this.skipped = skipped;
            return this;
        }

        public Builder successful(int successful) {
            this.successful = successful;
            return this;
        }

        public SimpleTestResults build() {
            return new SimpleTestResults(this);
        }
    }
}
