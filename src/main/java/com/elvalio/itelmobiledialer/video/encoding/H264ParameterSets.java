package com.elvalio.itelmobiledialer.video.encoding;

/** The SPS and PPS that configure the H.264 decoder. */
public final class H264ParameterSets {
    public final NalUnit sps, pps;

    public H264ParameterSets(NalUnit sps, NalUnit pps) {
        this.sps = sps;
        this.pps = pps;
    }
}
