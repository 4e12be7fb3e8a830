/*
 * Key click handler for the in-call keypad. It maps the key index to a DTMF string and a tone id,
 * then sends the event, inserts the DTMF and starts the local tone.
 */
package app.dialer.listeners;

import android.view.View;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;

public final class DtmfKeyClickListener implements View.OnClickListener {
    public final CallFrameGUIActivityAppRTC activity;
    public final int key;

    public DtmfKeyClickListener(CallFrameGUIActivityAppRTC appRTC, int i) {
        this.activity = appRTC;
        this.key = i;
    }

    @Override
    public void onClick(View view) {
        // Keys 10, 11 and 12 are '*', '0' and '#'
        String dtmf = "";
        // Key 11 leaves soundID at 0, and key 12 gets soundID 11. A key above 12 sends an empty
        // string with soundID 0.
        int soundID = 0;
        if (this.key <= 9) {
            dtmf = Integer.toString(this.key);
            soundID = this.key;
        } else if (this.key == 10) {
            dtmf = "*";
            soundID = 10;
        } else if (this.key == 11) {
            dtmf = "0";
        } else if (this.key == 12) {
            dtmf = "#";
            soundID = 11;
        }
        this.activity.sendEvent("send_dtmf", dtmf);
        this.activity.dtmfSender.insertDtmf(dtmf, 100, 50);
        this.activity.dtmfTone.startTone(soundID, 150);
    }
}
