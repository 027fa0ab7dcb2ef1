/*
 * Describes one endpoint's RTS control: its endpoint ID, a command and optional auxiliary JSON.
 * The factories fill in this endpoint's ID, and a peer's control is built with the constructor.
 * toJSON writes it under the short keys a, b and c, and fromJSON reads them back.
 */
package io.miviVia.conversation;

import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import org.json.JSONObject;

/**
 * The control an endpoint publishes on its RTS control message: its command and optional
 * application data.
 */
public final class RTSControl {

    private static final String ENDPOINT_ID = "a";
    private static final String COMMAND = "b";
    private static final String AUXILIARY_DATA = "c";
    /**
     * Public final fields; the JSON object in auxiliaryData can still be changed by whoever holds
     * it.
     */
    public final EndpointID endpointID;
    public final RTSControlCommand rtsControlCommand;
    public final JSONObject auxiliaryData;

    public RTSControl(EndpointID endpointID, RTSControlCommand rtsControlCommand, JSONObject auxiliaryData) {
        this.endpointID = endpointID;
        this.rtsControlCommand = rtsControlCommand;
        this.auxiliaryData = auxiliaryData;
    }

    /**
     * Stamped with EndpointFactory.getMyEndpointID(), so it describes only this endpoint.
     */
    public static RTSControl active() {
        return withAuxiliaryData(RTSControlCommand.active, null);
    }

    public static RTSControl park() {
        return withAuxiliaryData(RTSControlCommand.park, null);
    }

    /**
     * This endpoint's control.
     */
    public static RTSControl withAuxiliaryData(RTSControlCommand rtsControlCommand, JSONObject auxiliaryData) {
        return new RTSControl(EndpointFactory.getMyEndpointID(), rtsControlCommand, auxiliaryData);
    }

    /**
     * Null auxiliary data leaves its key out.
     */
    public JSONObject toJSON() {
        return new JSONObject().put(ENDPOINT_ID, endpointID.toString())
                .put(COMMAND, rtsControlCommand.name()).put(AUXILIARY_DATA, auxiliaryData);
    }

    public static RTSControl fromJSON(JSONObject json) {
        // optJSONObject yields null when the key is absent, so a control written without auxiliary
        // data reads back with null; an unknown command name makes valueOf throw.
        return new RTSControl(EndpointID.fromString(json.getString(ENDPOINT_ID)),
                RTSControlCommand.valueOf(json.getString(COMMAND)), json.optJSONObject(AUXILIARY_DATA));
    }
}
