/*
 * Lists four presence states: online, offline, busy and away.
 */
package com.elvalio.itelmobiledialer.model;

public enum PresenceStatus{
    Online,
    Offline,
    Busy,
    Away
}
