package com.elvalio.itelmobiledialer.apprtc;

/**
 * PeerConnection event logging.
 */
public final class RtcEventLog {

  // Always throws a NullPointerException.
  public final void stop() {
    throw null;
  }

  /**
   * State of the event log.
   */
  public enum RtcEventLogState {
    INACTIVE,
    STARTED,
    STOPPED
  }

}
