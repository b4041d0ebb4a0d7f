// Stand-in for the game server's plugin API: a timer on the console server's game clock, which
// only "wait" moves on.
package net.risingworld.api;

import java.util.ArrayList;
import java.util.List;

public class Timer {

    static final List<Timer> running = new ArrayList<>();
    static long now;

    private final long interval;
    private final long initialDelay;
    private final int repetitions;
    private Runnable task;
    private long due;
    private int runs;

    /** Times in seconds; interval -1 runs at every step, repetitions -1 for ever and 0 once. */
    public Timer(float interval, float initialDelay, int repetitions, Runnable task) {
        this.interval = interval < 0 ? -1 : Math.round(interval * 1000);
        this.initialDelay = Math.round(initialDelay * 1000);
        this.repetitions = repetitions;
        this.task = task;
    }

    public void setTask(Runnable task) {
        this.task = task;
    }

    public void start() {
        due = now + initialDelay;
        running.remove(this);
        running.add(this);
    }

    public void kill() {
        running.remove(this);
    }

    /** Moves the clock to the given millisecond and runs each started timer that is due. */
    static void step(long to) {
        now = to;
        for (Timer timer : new ArrayList<>(running)) {
            // A task may kill another timer in the same step.
            if (!running.contains(timer) || timer.due > now) {
                continue;
            }
            timer.runs++;
            if (timer.repetitions >= 0 && timer.runs > timer.repetitions) {
                running.remove(timer);
            }
            timer.due = timer.interval < 0 ? now : timer.due + timer.interval;
            try {
                timer.task.run();
            } catch (RuntimeException e) {
                e.printStackTrace(ConsoleServer.out);
            }
        }
    }
}
