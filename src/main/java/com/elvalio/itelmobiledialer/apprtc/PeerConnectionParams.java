package com.elvalio.itelmobiledialer.apprtc;

import java.util.List;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Object that holds the value for establishing a peer connection
 */
public final class PeerConnectionParams {
  public final List<PeerConnection.IceServer> iceServers;
  public final boolean enabled;
  // The description of the session
  public final SessionDescription sessionDescription;

  /**
   * Constructs a new PeerConnection param object
   * @param iceServers the ICE servers used to establish the connection
   * @param enabled flag stored with the parameters
   * @param sessionDescription the description of the session
   */
  public PeerConnectionParams(List iceServers, boolean enabled, SessionDescription sessionDescription) {
    // The caller's list is stored as is, not copied, so later changes to it show through. Being
    // raw, it accepts elements of any type.
    this.iceServers = iceServers;
    this.enabled = enabled;
    this.sessionDescription = sessionDescription;
  }
}
