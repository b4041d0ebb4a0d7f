package net.risingworld.api;

/** Lets the tests see which of the plugin's timers the stand-in server still runs. */
public final class Clock {

    private Clock() {
    }

    /**
     * Timers started and not since killed or run out of repetitions.
     */
    public static int runningTimers() {
        return Timer.running.size();
    }
}
