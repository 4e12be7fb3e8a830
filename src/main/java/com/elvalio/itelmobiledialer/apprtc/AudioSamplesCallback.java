/*
 * Receives recorded audio samples from either the JavaAudioDeviceModule API or the
 * WebRtcAudioRecord API, because it implements both sample-ready callbacks. release marks it
 * disabled by clearing the enabled flag.
 */
package com.elvalio.itelmobiledialer.apprtc;

import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.voiceengine.WebRtcAudioRecord;

/**
 * Receives recorded audio samples from WebRTC.
 */
public final class AudioSamplesCallback implements
    JavaAudioDeviceModule.SamplesReadyCallback, WebRtcAudioRecord.WebRtcAudioRecordSamplesReadyCallback {

  public Object lock;
  public boolean enabled;

  /** No more samples are taken. */
  public final void release() {
    enabled = false;
  }

  @Override public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples audioBuffer) {
  }

  @Override
  public void onWebRtcAudioRecordSamplesReady(WebRtcAudioRecord.AudioSamples samples) {
  }

}
