// Stand-in for the unavailable scene-graph library: a task that moves a value from 0 to 1 over its duration.
package com.bbg.jgx.tasks;

/** Each step calls setRelativeTargetValue with the progress; the last step passes exactly 1. */
public class GxInterpolatorTask extends GxTask {
    /** 'accl': the progress accelerates (t squared). Any other mode is linear. */
    public static final int MODE_ACCELERATE = 0x6163636C;

    private final long duration;
    private final int mode;

    public GxInterpolatorTask(long duration, long stepRate, int mode) {
        super(duration, stepRate, 0);
        this.duration = duration;
        this.mode = mode;
    }

    @Override
    protected void taskStep(long elapsed) {
        float t = duration <= 0 ? 1f : Math.min(1f, elapsed / (float) duration);
        if (mode == MODE_ACCELERATE) {
            t = t * t;
        }
        setRelativeTargetValue(t);
        super.taskStep(elapsed);
    }

    public void setRelativeTargetValue(float zeroToOne) {
    }
}
