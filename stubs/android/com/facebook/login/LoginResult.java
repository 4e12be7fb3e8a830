package com.facebook.login;

import com.facebook.AccessToken;

/** Plain stand-in for the Facebook SDK. */
public final class LoginResult {

    public AccessToken getAccessToken() {
        return null;
    }
}
