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

  // Always throws a NullPointerException.
  public final void release() {
    throw null;
  }

  /**
   * Both overloads share one name and differ only in the samples type, one for each interface
   * implemented.
   */
  @Override public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples audioBuffer) {
  }

  @Override
  public void onWebRtcAudioRecordSamplesReady(WebRtcAudioRecord.AudioSamples samples) {
  }

}
