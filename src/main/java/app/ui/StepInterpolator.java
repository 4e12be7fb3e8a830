/*
 * Animation interpolator that turns smooth progress into a number of equal jumps.
 */
package app.ui;

import android.view.animation.Interpolator;

public final class StepInterpolator implements Interpolator {
    public final int steps;

    public StepInterpolator(int steps) {
        this.steps = steps;
    }

    @Override
    public final float getInterpolation(float input) {
        // Example: with 4 steps, input 0.6 gives floor(2.4) / 4 = 0.5, and input 1.0 gives exactly
        // 1.
        return ((float) Math.floor((double) (((float) this.steps) * input))) / ((float) this.steps);
    }
}
