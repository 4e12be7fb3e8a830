package com.facebook;

import android.content.Intent;

/** Plain stand-in for the Facebook SDK: no Facebook activity ever returns a result. */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
