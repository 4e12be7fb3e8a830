package com.elvalio.itelmobiledialer.interfaces;

/**
 * A screen or fragment that its parts can ask to change its GUI.
 */
public interface Controllable {

    void onControlRequest(ControlRequestType type);

    enum ControlRequestType {
        CHANGE_GUI_TO_HIDE_KEY_PAD,
        CHANGE_GUI_TO_BALANCE_VIEW_MODE,
        DELETE_CONTENT,
        CANCEL_SELECTION
    }
}
