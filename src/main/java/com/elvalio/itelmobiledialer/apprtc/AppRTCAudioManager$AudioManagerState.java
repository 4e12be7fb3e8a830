/*
 * States in lifecycle order: uninitialized, preinitialized, then running.
 */
package com.elvalio.itelmobiledialer.apprtc;

/** AudioManager state. */
public enum AppRTCAudioManager$AudioManagerState {
  UNINITIALIZED,
  PREINITIALIZED,
  RUNNING
}
