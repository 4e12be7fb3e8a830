package nonce;

import java.util.Map;

import api.ResponseListener;

/** A request of NonceClient: its parameters and who hears the reply. */
public final class NonceRequest {
    public final NonceClient client;
    public final Map<String, String> params;
    public final ResponseListener listener;

    public NonceRequest(NonceClient client, Map<String, String> params, ResponseListener listener) {
        this.client = client;
        this.params = params;
        this.listener = listener;
    }
}
