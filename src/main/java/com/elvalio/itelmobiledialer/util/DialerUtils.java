package com.elvalio.itelmobiledialer.util;

import java.util.Random;

/** Small helpers of the media path. */
public final class DialerUtils {
    public static boolean enabled;
    private static final Random RANDOM = new Random();

    /** Devices whose microphone is too loud send at half gain; none is known here. */
    public static boolean needsHalfGain() {
        return false;
    }

    /** A random int of 0 or more (used with % for lengths). */
    public static int randomInt() {
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }
}
