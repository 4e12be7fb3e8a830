package com.facebook.login;

/** Plain stand-in for the Facebook SDK: there is never a session to end. */
public final class LoginManager {

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
    }
}
