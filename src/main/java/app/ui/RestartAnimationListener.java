/*
 * Starts the held AnimationSet again whenever an observed animation finishes. Attached to the set
 * itself, this repeats it without end, while the start and repeat callbacks are left empty.
 */
package app.ui;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

public final class RestartAnimationListener implements Animation.AnimationListener {
    public final AnimationSet animationSet;

    public RestartAnimationListener(AnimationSet animationSet) {
        this.animationSet = animationSet;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        animationSet.start();
    }
}
