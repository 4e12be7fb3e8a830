/*
 * Keeps the sink that receives forwarded measurement events and, on construction, registers an
 * AppEventForwarder bound to this hub with the measurement API.
 */
package app.analytics;

import connector.EventConnector;
import measurement.MeasurementApi;

public final class AnalyticsHub {
    public final EventConnector.Listener sink;

    public AnalyticsHub(MeasurementApi measurementApi, EventConnector.Listener sink) {
        this.sink = sink;
        measurementApi.registerEventListener(new AppEventForwarder(this));
    }
}
