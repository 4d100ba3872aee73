package com.atlassian.bitbucket.test;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the Bitbucket functional-test helper of local processes: runs a command and waits for it.
 */
public final class ProcessTestHelper {

    private ProcessTestHelper() {
    }

    /**
     * Runs the command in the folder; answers its output and fails unless it exits with 0.
     */
    public static String execute(File workDir, String... command) {
        return execute(workDir, System.getenv(), command);
    }

    /**
     * Runs the command in the folder with exactly the given environment.
     */
    public static String execute(File workDir, Map<String, String> environment, String... command) {
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true);
        builder.environment().clear();
        builder.environment().putAll(environment);
        try {
            Process process = builder.start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new IllegalStateException(command[0] + " exited with " + exitCode + ": " + output);
            }
            return output;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
