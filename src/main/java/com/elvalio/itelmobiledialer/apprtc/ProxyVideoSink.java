package com.elvalio.itelmobiledialer.apprtc;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Forwards video frames to a target sink that can be replaced at any time.
 */
public final class ProxyVideoSink implements VideoSink {
  public VideoSink sink;

  /**
   * Sets the video sink
   * @param sink the new video sink
   */
  public final synchronized void setSink(VideoSink sink) {
    this.sink = sink;
  }

  /**
   * Passes a frame on to the current sink, if any.
   * @param frame a frame of a video stream.
   */
  @Override
  public final synchronized void onFrame(VideoFrame frame) {
    // With no sink set, incoming frames are dropped.
    if (sink == null) {
      return;
    }

    sink.onFrame(frame);
  }
}
