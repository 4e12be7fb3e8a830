package com.elvalio.itelmobiledialer.ims;

/** The screen holding a chat fragment; the emoji page hands it the tapped emoji. */
public interface MessageFragmentHost {
    void onEmoticonClicked(int unicodeEmoticon);
}
