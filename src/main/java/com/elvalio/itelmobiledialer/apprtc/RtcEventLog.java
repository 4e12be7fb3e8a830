package com.elvalio.itelmobiledialer.apprtc;

/**
 * PeerConnection event logging.
 */
public final class RtcEventLog {

  public RtcEventLogState state = RtcEventLogState.INACTIVE;

  public final void stop() {
    state = RtcEventLogState.STOPPED;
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
