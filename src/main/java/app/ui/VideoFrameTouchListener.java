/*
 * Lets the user drag a small video frame inside its container and change its size with a single
 * tap. onTouch feeds every event to a gesture detector, then tracks one active pointer to move the
 * view, clamping it to the parent's bounds. The nested tap listener calls back into
 * VideoCallFrameActivity, switching its static frameView between SMALL and MEDIUM dimensions and
 * writing the current orientation into DecoderBroadcaster.decoderState. Drag state lives in this
 * listener's fields and is reset on ACTION_UP.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.video.call.DecoderBroadcaster;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

import gesture.GestureDetectorWrapper;

@SuppressLint("NewApi")
public final class VideoFrameTouchListener implements View.OnTouchListener {
    public View parentView;
    public View view;
    public float touchDownX;
    public float touchDownY;

    public float offsetX;
    public float offsetY;

    public float minX;
    public float maxX;

    public float minY;
    public VideoCallFrameActivity activity;
    public GestureDetectorWrapper gestureDetector;

    /**
     * Holds the id of the finger driving the drag. It is kept as an id, not an index, because
     * indices shift when other fingers go down or up.
     */
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public VideoFrameTouchListener(Context context, Activity activity, View view, View parentView) {
        super();
        this.view = view;
        this.parentView = parentView;
        gestureDetector = new GestureDetectorWrapper(context, new SizeToggleListener());
        // The activity must be a VideoCallFrameActivity, or this cast throws ClassCastException.
        this.activity = (VideoCallFrameActivity) activity;
    }

    @SuppressLint("NewApi")
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Every event reaches the gesture detector before the drag logic, so taps are seen while
        // drag handling also runs.
        gestureDetector.onTouchEvent(event);
        final int action = event.getAction();


        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                activePointerId = event.getPointerId(0);
                final float pointX = event.getX(activePointerId);
                final float pointY = event.getY(activePointerId);

                touchDownX = pointX;
                touchDownY = pointY;

                // Seeding only when zero keeps a position carried over from a gesture that ended
                // with ACTION_CANCEL, since only ACTION_UP zeroes the offsets.
                if (offsetX == 0)
                    offsetX = view.getX();
                if (offsetY == 0)
                    offsetY = view.getY();

                break;
            }


            case MotionEvent.ACTION_POINTER_UP: {
                // Extracts which pointer went up; for example, an action of 0x0106 gives index 1.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointId = event.getPointerId(pointerIndex);

                if (pointId == activePointerId) {
                    // If the driving finger lifted, the other of the first two pointers takes
                    // over, and the down point is re-based on it so the view does not jump.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newPointerIndex);
                    touchDownX = event.getX(newPointerIndex);
                    touchDownY = event.getY(newPointerIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                offsetX = 0;
                offsetY = 0;
                touchDownX = 0;
                touchDownY = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_MOVE:

                final int pointerIndex = event.findPointerIndex(activePointerId);
                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);

                // The delta is always taken from the original down point, not the previous move.
                // Example: with the view at x=50 and the finger down at x=20, a move to x=30 gives
                // deltaX 10, so offsetX becomes 60.
                final float deltaX = x - touchDownX;
                final float deltaY = y - touchDownY;
                offsetX += deltaX;
                offsetY += deltaY;

                try {
                    minX = parentView.getX();
                    minY = parentView.getY();

                    // Example: with parent x 0, parent width 300 and a view 100 wide, maxX is 200,
                    // so an offsetX of 250 is clamped to 200.
                    maxX = minX + parentView.getWidth() - view.getWidth();// container's right point
                    float maxY = minY + parentView.getHeight() - view.getHeight();//container's bottom point

                    // need to take care of OutOfView Area
                    if (offsetX < minX) {
                        offsetX = minX;
                    }

                    if (offsetX > maxX) {
                        offsetX = maxX;
                    }

                    if (offsetY < minY) {
                        offsetY = minY;
                    }

                    if (offsetY > maxY) {
                        offsetY = maxY;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                view.setX(offsetX);
                view.setY(offsetY);

                break;
        }

        // Returning true for every action keeps this listener receiving the rest of the gesture
        // after ACTION_DOWN.
        return true;
    }


    public final class SizeToggleListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onDoubleTap(MotionEvent event) {
            return true;
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent event) {

            // Controls toggle on every confirmed single tap, whatever the size mode; a mode other
            // than SMALL or MEDIUM changes nothing else.
            activity.toggleControls();

            if (activity.sizeMode.equals("SMALL")) {
                // to make medium size
                View parent = (View) VideoCallFrameActivity.frameView.getParent();
                ViewGroup.LayoutParams params = VideoCallFrameActivity.frameView
                        .getLayoutParams();
                DecoderBroadcaster.decoderState = activity.getResources()
                        .getConfiguration().orientation;
                // Landscape
                if (DecoderBroadcaster.decoderState == Configuration.ORIENTATION_LANDSCAPE) {
                    // Converts dp to pixels with rounding: at density 2.0, 160 * 2 + 0.5 = 320.5,
                    // which is truncated to 320.
                    params.width = (int) (160 * activity.density + 0.5f);
                    params.height = (int) (120 * activity.density + 0.5f);

                } else {// Portrait
                    params.width = (int) (120 * activity.density + 0.5f);
                    params.height = (int) (160 * activity.density + 0.5f);
                }


                VideoCallFrameActivity.frameView.setLayoutParams(params);

                try {


                    float parentWidth = parent.getWidth();
                    float parentHeight = parent.getHeight();
                    float parentX = VideoCallFrameActivity.frameView.getX();
                    float parentY = VideoCallFrameActivity.frameView.getY();

                    // After growing, a frame that now reaches past the parent's right or bottom
                    // edge is pulled back inside. Example: with parent width 720, frame x 650 and
                    // new width 240, 890 >= 720, so x becomes 480.
                    if (parentX + params.width >= parentWidth)
                        VideoCallFrameActivity.frameView.setX(parentWidth - params.width);
                    if (parentY + params.height >= parentHeight)
                        VideoCallFrameActivity.frameView.setY(parentHeight - params.height);

                    VideoCallFrameActivity.frameView.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                activity.sizeMode = "MEDIUM";
            } else if (activity.sizeMode.equals("MEDIUM")) {
                // Shrinking needs no repositioning, because a smaller frame at the same top-left
                // corner stays within the area the larger one covered.
                ViewGroup.LayoutParams params = VideoCallFrameActivity.frameView
                        .getLayoutParams();
                DecoderBroadcaster.decoderState = activity.getResources()
                        .getConfiguration().orientation;
                // Landscape
                if (DecoderBroadcaster.decoderState == Configuration.ORIENTATION_LANDSCAPE) {
                    params.width = (int) (100 * activity.density + 0.5f);
                    params.height = (int) (75 * activity.density + 0.5f);

                } else {// Portrait
                    params.width = (int) (75 * activity.density + 0.5f);
                    params.height = (int) (100 * activity.density + 0.5f);
                }

                VideoCallFrameActivity.frameView.setLayoutParams(params);
                activity.sizeMode = "SMALL";
            }
            return true;
        }
    }
}
