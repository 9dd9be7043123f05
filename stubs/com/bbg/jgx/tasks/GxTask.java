// Stand-in for the unavailable scene-graph library: a timed activity stepped on the Swing event thread.
package com.bbg.jgx.tasks;

import javax.swing.Timer;

/**
 * Runs from its start time (an absolute time in ms; a past time starts at once) for its duration
 * (-1 = until terminated), stepping every stepRate ms on the Swing event thread.
 */
public class GxTask {
    public interface GxTaskObserver {
        void taskStarted(GxTask t);

        void taskStepped(GxTask t);

        void taskFinished(GxTask t);
    }

    private final long duration;
    private final long stepRate;
    private final long startTime;
    private GxTaskObserver observer;
    private Timer timer;
    private boolean started;
    private boolean finished;
    private long startedAt;

    public GxTask(long duration, long stepRate, long startTime) {
        this.duration = duration;
        this.stepRate = stepRate;
        this.startTime = startTime;
    }

    public void setObserver(GxTaskObserver o) {
        observer = o;
    }

    /** Schedules the task (done by the scene when the task is added); a second call does nothing. */
    public void start() {
        if (timer != null || finished) {
            return;
        }
        timer = new Timer((int) Math.max(1, Math.min(stepRate, Integer.MAX_VALUE)), e -> tick());
        long delay = Math.max(0, startTime - System.currentTimeMillis());
        timer.setInitialDelay((int) Math.min(delay, Integer.MAX_VALUE));
        timer.start();
    }

    private void tick() {
        if (finished) {
            return;
        }
        long now = System.currentTimeMillis();
        if (!started) {
            started = true;
            startedAt = now;
            taskStarted();
            if (finished) {
                return;
            }
        }
        long elapsed = now - startedAt;
        boolean last = duration >= 0 && elapsed >= duration;
        taskStep(last ? duration : elapsed);
        if (last) {
            terminate();
        }
    }

    /** Stops the task and calls taskFinished (once). */
    public void terminate() {
        if (finished) {
            return;
        }
        finished = true;
        if (timer != null) {
            timer.stop();
        }
        taskFinished();
    }

    protected void taskStarted() {
        if (observer != null) {
            observer.taskStarted(this);
        }
    }

    /** One step, elapsed ms after the start. */
    protected void taskStep(long elapsed) {
        if (observer != null) {
            observer.taskStepped(this);
        }
    }

    protected void taskFinished() {
        if (observer != null) {
            observer.taskFinished(this);
        }
    }
}
