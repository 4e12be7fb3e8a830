/*
 * Checks that the Ion instance named "ion" for a context has an HTTP client and a server behind
 * it. A null context throws NullPointerException with a message; a missing client or server throws
 * one without a message.
 */
package app.fileupload;

import android.content.Context;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.ion.Ion;

import java.util.Objects;

public final class IonHelper {
    public static void ensureInitialized(Context context) throws Exception {
        Objects.requireNonNull(context, "Can not pass null context in to retrieve ion instance");
        Ion ion = Ion.getInstance(context, "ion");
        AsyncHttpClient client = ion.getHttpClient();
        Objects.requireNonNull(client);
        Objects.requireNonNull(client.getServer());
    }
}
