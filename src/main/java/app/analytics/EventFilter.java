/*
 * Pairs a sink with a set of allowed event names and registers an EventForwarder that checks that
 * set. The set starts empty, so no event passes until names are added to it.
 */
package app.analytics;

import java.util.HashSet;

import connector.EventConnector;
import measurement.MeasurementApi;

public final class EventFilter {
    public final EventConnector.Listener sink;
    public final HashSet allowedEvents;

    public EventFilter(MeasurementApi measurementApi, EventConnector.Listener listener) {
        this.sink = listener;
        measurementApi.registerEventListener(new EventForwarder(this));
        this.allowedEvents = new HashSet();
    }
}
