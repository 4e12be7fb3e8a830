/*
 * Relays measurement events whose names appear in the filter's allowedEvents set to the filter's
 * sink as message type 2, with the name under the key "events".
 */
package app.analytics;

import android.os.Bundle;

import androidx.lifecycle.z_2;

import java.util.HashSet;

import measurement.MeasurementApi;
import relay.EventRelay;

public final class EventForwarder implements MeasurementApi.EventListener {
    public final EventFilter filter;

    public EventForwarder(EventFilter eventFilter) {
        this.filter = eventFilter;
    }

    @Override // measurement.MeasurementApi.EventListener
    public final void onEvent(String origin, String eventName, Bundle params, long timestampMillis) {
        if (!this.filter.allowedEvents.contains(eventName)) {
            return;
        }
        Bundle bundle2 = new Bundle();
        HashSet hashSet = EventNames.reserved;
        // A non-null result from z_2.f replaces the event name. Otherwise the name is sent as it
        // arrived.
        String name = z_2.f(eventName);
        if (name != null) {
            eventName = name;
        }
        // The bundle carries only the name. Params and timestamp are not forwarded, unlike message
        // type 3.
        bundle2.putString("events", eventName);
        ((EventRelay) this.filter.sink).onMessage(2, bundle2);
    }
}
