package com.meltebex.winterwhisper.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the example: the game (GameActivity) under Robolectric, with the stand-ins it needs.
 * Arguments are key=value pairs, read by ExampleScenario (see README).
 */
public final class ExampleMain {
    public static void main(String[] args) {
        // The scenario runs in Robolectric's own class loader: hand the arguments over as a property.
        System.setProperty("example.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(ExampleScenario.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("example failed: " + failure.getTrace());
        }
        // Robolectric's main thread is not a daemon: end the JVM here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
