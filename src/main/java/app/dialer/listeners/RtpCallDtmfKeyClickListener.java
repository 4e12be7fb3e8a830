/*
 * Sends one in-call DTMF key: it asks the activity to send the symbol, adds it to the DTMF display
 * and plays a local tone.
 */
package app.dialer.listeners;

import android.view.View;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

public final class RtpCallDtmfKeyClickListener implements View.OnClickListener {
    public final CallFrameGUIActivity activity;
    public final int keyIndex;

    public RtpCallDtmfKeyClickListener(CallFrameGUIActivity activity, int keyIndex) {
        this.activity = activity;
        this.keyIndex = keyIndex;
    }

    @Override
    public void onClick(View v) {
        String txt = "";
        int toneI = 11;

        // Indexes 1 to 9 are digits with matching tones, 10 is "*" with tone 10, 11 is "0" with
        // tone 0, and 12 is "#" with the default tone 11. Indexes above 12 send an empty string
        // with tone 0.
        if (keyIndex <= 9) {
            txt = Integer.toString(keyIndex);
            toneI = keyIndex;
        } else if (keyIndex == 10) {
            txt = "*";
            toneI = 10;
        } else if (keyIndex == 11) {
            txt = "0";
            toneI = 0;
        } else if (keyIndex == 12) {
            txt = "#";
        } else {
            toneI = 0;
        }

        activity.sendAction("send_dtmf", txt);
        activity.dtmfDisplay.appendDigit(txt);
        activity.tonePlayer.playTone(toneI);
    }
}
