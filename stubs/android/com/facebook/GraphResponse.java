package com.facebook;

/** Plain stand-in for the Facebook SDK. */
public final class GraphResponse {
}
