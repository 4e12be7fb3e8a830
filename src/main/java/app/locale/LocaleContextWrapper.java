/*
 * Wraps a Context and passes every call through to the base without overriding anything.
 */
package app.locale;

import android.content.Context;
import android.content.ContextWrapper;

public final class LocaleContextWrapper extends ContextWrapper {
    public LocaleContextWrapper(Context base) {
        super(base);
    }
}
