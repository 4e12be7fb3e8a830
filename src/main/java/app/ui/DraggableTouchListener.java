/*
 * Lets a view be dragged with one finger inside a bounding view and passes single taps on it to
 * the call screen. onTouch sends every event to a tap detector, then tracks a single pointer. On
 * down it records the touch point and the view position. On move it adds the finger's offset,
 * clamps the result to the bounds view and moves the target. On up it clears the stored position.
 * A confirmed single tap notifies the activity, and on CallFrameGUIActivity it switches the
 * floating video view between a SMALL and a MEDIUM size.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.video.call.DecoderBroadcaster;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;

import gesture.TapGestureDetector;

@SuppressLint({"NewApi"})
public final class DraggableTouchListener implements View.OnTouchListener {
    public Activity activity;
    public TapGestureDetector gestureDetector;
    // maxX, minX and minY are recomputed from the bounds and target sizes on every move, so they
    // hold no state between events.
    public float maxX;
    public float minX;
    public float minY;
    // Id of the tracked pointer, or -1 when none is tracked. It is kept across events so that
    // moves follow the same finger.
    public int pointerId = -1;
    // Target position in parent coordinates. 0 means the position has not been captured yet, so a
    // view that really sits at 0 is read again from the view on each down.
    public float posX;
    public float posY;
    public View target;
    public View bounds;
    // Touch point at the last down or pointer switch, in the coordinates of the view that receives
    // the events.
    public float touchX;
    public float touchY;

    // Gesture callbacks for the tap detector. Double taps are consumed and do nothing.
    public final class SizeToggleListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onDoubleTap(MotionEvent motionEvent) {
            return true;
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent event) {
            // Only the two call activity types react to a tap. For any other activity the tap is
            // consumed with no effect.
            Activity activity2 = DraggableTouchListener.this.activity;
            if (activity2 instanceof CallFrameGUIActivity) {
                ((CallFrameGUIActivity) activity2).onVideoViewTapped();
                CallFrameGUIActivity activity = (CallFrameGUIActivity) DraggableTouchListener.this.activity;
                // The size cycles SMALL, then MEDIUM, then SMALL again. Any other value of
                // floatingVideoSize leaves the view unchanged.
                if (activity.floatingVideoSize.equals("SMALL")) {
                    View parent = (View) activity.floatingVideoView.getParent();
                    ViewGroup.LayoutParams params = activity.floatingVideoView.getLayoutParams();
                    // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE, so the box is wider
                    // than tall in landscape and taller than wide in portrait. The value is also
                    // stored in DecoderBroadcaster.decoderState.
                    DecoderBroadcaster.decoderState = activity.getResources().getConfiguration().orientation;
                    if (DecoderBroadcaster.decoderState == 2) {
                        // Converts dp to pixels with rounding. At density 2.0, 160 dp gives
                        // (int)(320 + 0.5) = 320 px wide and 120 dp gives 240 px high.
                        params.width = (int) ((160.0f * activity.density) + 0.5f);
                        params.height = (int) ((activity.density * 120.0f) + 0.5f);
                    } else {
                        params.width = (int) ((120.0f * activity.density) + 0.5f);
                        params.height = (int) ((activity.density * 160.0f) + 0.5f);
                    }
                    activity.floatingVideoView.setLayoutParams(params);
                    try {
                        float parentWidth = (float) parent.getWidth();
                        float parentHeight = (float) parent.getHeight();
                        float curX = activity.floatingVideoView.getX();
                        float curY = activity.floatingVideoView.getY();
                        // After growing, the view may stick out past the parent's right or bottom
                        // edge. These sums find its new far edges so it can be pulled back inside,
                        // with curX reused to hold the bottom edge.
                        float width = curX + ((float) params.width);
                        curX = curY + ((float) params.height);
                        if (width >= parentWidth) {
                            // Example: in a parent 1080 wide, a view at x 900 that is 320 wide
                            // ends at 1220, so x is moved to 1080 - 320 = 760.
                            activity.floatingVideoView.setX(parentWidth - ((float) params.width));
                        }
                        if (curX >= parentHeight) {
                            activity.floatingVideoView.setY(parentHeight - ((float) params.height));
                        }
                        activity.floatingVideoView.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The next tap will shrink the view back.
                    activity.floatingVideoSize = "MEDIUM";
                } else if (activity.floatingVideoSize.equals("MEDIUM")) {
                    ViewGroup.LayoutParams params = activity.floatingVideoView.getLayoutParams();
                    DecoderBroadcaster.decoderState = activity.getResources().getConfiguration().orientation;
                    if (DecoderBroadcaster.decoderState == 2) {
                        // The small box is 100 x 75 dp in landscape or 75 x 100 dp in portrait.
                        // Its top-left corner stays put, so shrinking only moves the far edges
                        // inward and no repositioning is done.
                        params.width = (int) ((100.0f * activity.density) + 0.5f);
                        params.height = (int) ((activity.density * 75.0f) + 0.5f);
                    } else {
                        params.width = (int) ((75.0f * activity.density) + 0.5f);
                        params.height = (int) ((activity.density * 100.0f) + 0.5f);
                    }

                    activity.floatingVideoView.setLayoutParams(params);
                    activity.floatingVideoSize = "SMALL";
                }
            } else if (activity2 instanceof CallFrameGUIActivityAppRTC) {
                ((CallFrameGUIActivityAppRTC) activity2).onVideoViewTapped();
            }

            return true;
        }
    }

    public DraggableTouchListener(Context context, Activity activity, View target, View bounds) {
        this.target = target;
        this.bounds = bounds;
        this.gestureDetector = new TapGestureDetector(context, new SizeToggleListener());
        this.activity = activity;
    }

    @Override
    @SuppressLint("NewApi")
    public final boolean onTouch(View v, MotionEvent event) {
        // Every event goes to the tap detector first, so taps are recognised while the drag
        // handling below still runs on the same event.
        this.gestureDetector.onTouchEvent(event);
        float moveX;
        // Masking with 255 (ACTION_MASK) strips the pointer index so that multi-touch actions
        // match the cases: 0 down, 1 up, 2 move, 3 cancel, 6 pointer up.
        switch (event.getAction() & 255) {
            case 0:
                // On down, the first pointer becomes the tracked one.
                this.pointerId = event.getPointerId(0);
                this.touchX = event.getX(this.pointerId);
                this.touchY = event.getY(this.pointerId);
                // The position is read from the view only while it is zero, which is after an up
                // has reset it or before the first touch.
                if (this.posX == 0.0f) {
                    this.posX = this.target.getX();
                }

                if (this.posY == 0.0f) {
                    this.posY = this.target.getY();
                }
                break;
            case 1:
                // Resetting to zero makes the next down read the view's real position again.
                this.posX = 0.0F;
                this.posY = 0.0F;
                this.touchX = 0.0F;
                this.touchY = 0.0F;
                break;
            case 2:
                // The tracked pointer id is mapped to its current index, because indices can shift
                // when other fingers go down or up.
                int pointerIndexMove = event.findPointerIndex(this.pointerId);
                moveX = event.getX(pointerIndexMove);
                float moveY = event.getY(pointerIndexMove);
                // The finger's offset from the recorded touch point is added to the stored
                // position. Example: a touch down at x 40 followed by a move reporting x 55 grows
                // posX by 15.
                moveX -= this.touchX;
                moveY -= this.touchY;
                this.posX += moveX;
                this.posY += moveY;

                try {
                    // keep the dragged view inside the bounds view
                    minX = bounds.getX();
                    minY = bounds.getY();

                    // The largest allowed left edge keeps the target's right edge at the bounds'
                    // right edge. Bounds at x 0 and 1080 wide with a 320-wide target give maxX
                    // 760.
                    maxX = minX + bounds.getWidth() - target.getWidth();
                    float maxY = minY + bounds.getHeight() - target.getHeight();

                    // The minimum is applied before the maximum, so if the target is wider than
                    // the bounds, maxX wins and the view ends up left of minX.
                    if(posX < minX){
                        posX = minX;
                    }

                    if(posX > maxX){
                        posX = maxX;
                    }
                    if(posY < minY){
                        posY = minY;
                    }

                    if(posY > maxY){
                        posY = maxY;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.target.setX(this.posX);
                this.target.setY(this.posY);
                break;
            case 3:
                // A cancel only forgets the pointer and, unlike up, keeps the stored position.
                this.pointerId = -1;
                break;
            case 6:
                // Bits 8 to 15 (mask 65280, shift 8) hold the index of the pointer that lifted.
                int pointerIndex = (event.getAction() & 65280) >> 8;
                // If the tracked finger lifted, tracking moves to the other of the first two
                // pointers. The touch point is taken again from that pointer so the drag continues
                // from it.
                if (event.getPointerId(pointerIndex) == this.pointerId) {
                    byte newPointerId;
                    if (pointerIndex == 0) {
                        newPointerId = (byte) 1;
                    } else {
                        newPointerId = (byte) 0;
                    }
                    this.pointerId = event.getPointerId(newPointerId);
                    this.touchX = event.getX(newPointerId);
                    this.touchY = event.getY(newPointerId);
                    break;
                }
                break;
            default:
                break;
        }

        // Returning true consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

}
