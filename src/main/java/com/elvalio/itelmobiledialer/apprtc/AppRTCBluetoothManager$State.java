/*
 * Bluetooth headset availability and SCO link states, plus an error state.
 */
package com.elvalio.itelmobiledialer.apprtc;

/** Bluetooth manager state. */
public enum AppRTCBluetoothManager$State {
  UNINITIALIZED,
  ERROR,
  HEADSET_UNAVAILABLE,
  HEADSET_AVAILABLE,
  SCO_DISCONNECTING,
  SCO_CONNECTING,
  SCO_CONNECTED
}
