package intents;

import android.content.Intent;

/**
 * Builds the app's local broadcast intents: an action with one string extra.
 */
public final class IntentFactory {

    public static Intent create(String action, String key, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        return intent;
    }
}
