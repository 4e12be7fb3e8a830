package com.facebook;

/** Plain stand-in for the Facebook SDK: no login, so no token is ever issued. */
public final class AccessToken {
}
