/*
 * Lists the audio routes, plus NONE for the absence of one.
 */
package com.elvalio.itelmobiledialer.apprtc;

/**
 * Possible audio devices.
 */
public enum AppRTCAudioManager$AudioDevice {
  SPEAKER_PHONE,
  WIRED_HEADSET,
  EARPIECE,
  BLUETOOTH,
  NONE
}
