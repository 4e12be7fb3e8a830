/*
 * Lists two timer kinds as plain constants with no other state.
 */
package com.elvalio.itelmobiledialer.testunit;

public enum TimerType {
    SINGLE_MESSAGE_WINDOW_MESSAGE_LIST_LOADER,
    SINGLE_MESSAGE_WINDOW_MESSAGE_BIND_VIEW
}
