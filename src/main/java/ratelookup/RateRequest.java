package ratelookup;

/** One country's rate request: caches the answer under the dialing code, then hands it on. */
public final class RateRequest implements RateCallback {
    public final RateCallback callback;
    public final String countryCode;

    public RateRequest(RateCallback callback, String countryCode) {
        this.callback = callback;
        this.countryCode = countryCode;
    }

    @Override
    public void onResponse(String response) {
        RateCache.cachedRates.put(countryCode, response);
        RateCache.pendingCodes.remove(countryCode);
        callback.onResponse(response);
    }

    @Override
    public void onFailure(String error) {
        RateCache.pendingCodes.remove(countryCode);
        callback.onFailure(error);
    }
}
