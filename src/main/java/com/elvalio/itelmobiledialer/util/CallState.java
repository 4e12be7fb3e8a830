/*
 * The states a call can be in while it is being set up.
 */
package com.elvalio.itelmobiledialer.util;

public enum CallState {
    INITIATING, READY, INVITE, _180_RING, _183_PROGRESS, _200_OK
}
