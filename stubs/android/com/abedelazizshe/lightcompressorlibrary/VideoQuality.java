package com.abedelazizshe.lightcompressorlibrary;

/** Plain stand-in for LightCompressor's quality levels (see VideoCompressor). */
public enum VideoQuality {
    VERY_HIGH, HIGH, MEDIUM, LOW, VERY_LOW
}
