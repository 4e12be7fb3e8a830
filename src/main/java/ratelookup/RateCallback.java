package ratelookup;

/** The answer of a rate request (HttpTask): the body, or the failure. */
public interface RateCallback {
    void onResponse(String response);

    void onFailure(String error);
}
