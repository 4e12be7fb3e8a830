package app.fileupload;

import android.content.Context;

import asynchttp.AsyncClient;

import com.koushikdutta.ion.c_2;

import java.util.HashMap;
import java.util.Objects;

public final class IonHelper {
    public static void ensureInitialized(Context context) throws Exception {
        int ignored = c_2.g;
        Objects.requireNonNull(context, "Can not pass null context in to retrieve ion instance");
        // The "ion" instance is created on first use and cached under that name; later calls reuse
        // it.
        c_2 ion = c_2.j.get("ion");
        if (ion == null) {
            HashMap<String, c_2> instances = c_2.j;
            ion = new c_2(context);
            instances.put("ion", ion);
        }
        AsyncClient client = ion.b;
        // Fails with NullPointerException when the client or its server is missing.
        Objects.requireNonNull(client);
        Objects.requireNonNull(client.server);
    }
}
