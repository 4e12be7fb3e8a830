/*
 * Click listener that holds a reference to the call screen but does nothing when a view is
 * clicked.
 */
package app.dialer.listeners;

import android.view.View;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;

public final class CallFrameClickListener implements View.OnClickListener {

    /**
     * onClick does not read this reference.
     */
    public final CallFrameGUIActivityAppRTC callFrame;

    public CallFrameClickListener(CallFrameGUIActivityAppRTC callFrame) {
        this.callFrame = callFrame;
    }

    @Override
    public void onClick(View view) {
        // Clicks are intentionally ignored.
    }
}
