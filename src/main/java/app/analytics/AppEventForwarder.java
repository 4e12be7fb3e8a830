/*
 * Forwards measurement events to the hub's sink as message type 3. Events with a null or "crash"
 * origin, or with a name in EventNames.reserved, are dropped.
 */
package app.analytics;

import android.os.Bundle;

import measurement.MeasurementApi;
import relay.EventRelay;

public final class AppEventForwarder implements MeasurementApi.EventListener {
    public final AnalyticsHub hub;

    public AppEventForwarder(AnalyticsHub analyticsHub) {
        this.hub = analyticsHub;
    }

    @Override // measurement.MeasurementApi.EventListener
    public final void onEvent(String origin, String eventName, Bundle params, long timestampMillis) {
        if (origin == null || origin.equals("crash") || EventNames.reserved.contains(eventName)) {
            return;
        }
        // The relayed bundle nests the original params under "params". The sink is cast to
        // EventRelay, so a sink of any other Listener type fails with ClassCastException.
        Bundle bundle2 = new Bundle();
        bundle2.putString("name", eventName);
        bundle2.putLong("timestampInMillis", timestampMillis);
        bundle2.putBundle("params", params);
        ((EventRelay) this.hub.sink).onMessage(3, bundle2);
    }
}
