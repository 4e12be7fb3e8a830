/*
 * Animates a crop overlay and an image view together as a standard Android view animation. Each
 * frame, applyTransformation computes a crop rectangle, eight bound values and nine image-matrix
 * values from start and end snapshots held in public fields, then pushes them into both views. The
 * caller must fill the start and end rects and arrays before starting the animation, because this
 * class only reads them. It runs for 300 ms on an accelerate-decelerate curve, keeps its final
 * state, and is its own listener so it can clear itself from the image view when done.
 */
package cropper;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import androidx.constraintlayout.core.widgets.analyzer.e_2;

import com.theartofdev.edmodo.cropper.CropOverlayView;

public final class CropWindowAnimation extends Animation implements Animation.AnimationListener {

    public final CropOverlayView mCropOverlayView;

    public final ImageView mImageView;

    /**
     * The loop that fills mAnimPoints indexes these arrays by mAnimPoints.length, so all three
     * 8-float arrays must keep the same length.
     */
    public final float[] mStartBoundsPoints = new float[8];
    public final float[] mEndBoundsPoints = new float[8];
    public final RectF mStartBoundsRect = new RectF();
    public final RectF mEndBoundsRect = new RectF();
    /**
     * Nine values match the 3x3 layout that Matrix.setValues reads. The matrix loop indexes these
     * by mAnimImageMatrix.length, so the lengths must stay equal.
     */
    public final float[] mStartImageMatrix = new float[9];
    public final float[] mEndImageMatrix = new float[9];
    /**
     * These are scratch values reused every frame, so no new rect or array is created per frame.
     * The overlay receives the same mAnimRect instance on every call.
     */
    public final RectF mAnimRect = new RectF();
    public final float[] mAnimPoints = new float[8];
    public final float[] mAnimImageMatrix = new float[9];

    public CropWindowAnimation(final ImageView iv, final CropOverlayView cropOverlayView) {
        mImageView = iv;
        mCropOverlayView = cropOverlayView;

        setDuration(300);
        // Fill-after keeps the final transformation once time reaches the end. The listener is
        // this object so that onAnimationEnd runs.
        setFillAfter(true);
        setInterpolator(new AccelerateDecelerateInterpolator());
        setAnimationListener(this);
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation t) {

        // Each edge is computed on its own from the end edge, the start edge and interpolatedTime.
        // The overlay gets the rect before the bounds and matrix are updated in the same frame.
        mAnimRect.left = e_2.a(mEndBoundsRect.left, mStartBoundsRect.left, interpolatedTime, mStartBoundsRect.left);
        mAnimRect.top = e_2.a(mEndBoundsRect.top, mStartBoundsRect.top, interpolatedTime, mStartBoundsRect.top);
        mAnimRect.right = e_2.a(mEndBoundsRect.right, mStartBoundsRect.right, interpolatedTime, mStartBoundsRect.right);
        mAnimRect.bottom = e_2.a(mEndBoundsRect.bottom, mStartBoundsRect.bottom, interpolatedTime, mStartBoundsRect.bottom);
        mCropOverlayView.setCropWindowRect(mAnimRect);

        for (int i = 0; i < mAnimPoints.length; i++) {
            mAnimPoints[i] = e_2.a(mEndBoundsPoints[i], mStartBoundsPoints[i], interpolatedTime, mStartBoundsPoints[i]);
        }
        // The image view's width and height are read again on every frame rather than cached.
        mCropOverlayView.setBounds(mAnimPoints, mImageView.getWidth(), mImageView.getHeight());

        for (int i = 0; i < mAnimImageMatrix.length; i++) {
            mAnimImageMatrix[i] = e_2.a(mEndImageMatrix[i], mStartImageMatrix[i], interpolatedTime, mStartImageMatrix[i]);
        }

        // The values are written into the image view's existing matrix object, which is then set
        // back. setValues replaces all nine entries, so nothing from the previous matrix is kept.
        // Both views are then invalidated so this frame is redrawn.
        Matrix m = mImageView.getImageMatrix();
        m.setValues(mAnimImageMatrix);
        mImageView.setImageMatrix(m);
        mImageView.invalidate();
        mCropOverlayView.invalidate();
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The final matrix has already been written to the image view directly, so clearing the
        // animation does not undo the end state.
        mImageView.clearAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
