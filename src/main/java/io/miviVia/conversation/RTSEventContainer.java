/*
 * Bundles one RTS event with its inputs for the RTS event thread. Peer events come from the three
 * factories that take a federation, a control or data, and a caller-given time. The other
 * factories describe this endpoint's own actions: they stamp its federation and the current time,
 * never carry a control, and pass data only for sendData and sendAuxiliaryData.
 */
package io.miviVia.conversation;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.FederationID;
import org.json.JSONObject;

/**
 * One event for the RTS event thread, with what it needs. This endpoint's own events carry its
 * federation and the time they were made.
 */
public final class RTSEventContainer {

    public final RTSEvent event;
    public final FederationID federationID;
    /**
     * Set only by addParticipant and removeParticipant; null otherwise.
     */
    public final RTSControl rtsControl;
    /**
     * Set by receiveData, sendData and sendAuxiliaryData; null for the rest.
     */
    public final JSONObject data;
    /**
     * Milliseconds: the caller's value for peer events, the clock at creation for own ones.
     */
    public final long when;

    private RTSEventContainer(RTSEvent event, FederationID federationID, RTSControl rtsControl,
            JSONObject data, long when) {
        this.event = event;
        this.federationID = federationID;
        this.rtsControl = rtsControl;
        this.data = data;
        this.when = when;
    }

    /**
     * Reads this endpoint's federation and the clock at the moment the event is made.
     */
    private static RTSEventContainer own(RTSEvent event, JSONObject data) {
        return new RTSEventContainer(event, EndpointFactory.getMyFederationID(), null, data,
                MiviVia.getSystemCurrentTimeMillis());
    }

    public static RTSEventContainer addParticipant(FederationID federationID, RTSControl rtsControl, long when) {
        return new RTSEventContainer(RTSEvent.addParticipant, federationID, rtsControl, null, when);
    }

    public static RTSEventContainer removeParticipant(FederationID federationID, RTSControl rtsControl, long when) {
        return new RTSEventContainer(RTSEvent.removeParticipant, federationID, rtsControl, null, when);
    }

    public static RTSEventContainer receiveData(FederationID federationID, JSONObject data, long when) {
        return new RTSEventContainer(RTSEvent.receiveData, federationID, null, data, when);
    }

    public static RTSEventContainer leave() {
        return own(RTSEvent.leave, null);
    }

    public static RTSEventContainer shutdown() {
        return own(RTSEvent.shutdown, null);
    }

    public static RTSEventContainer park() {
        return own(RTSEvent.park, null);
    }

    public static RTSEventContainer resume() {
        return own(RTSEvent.resume, null);
    }

    public static RTSEventContainer reject() {
        return own(RTSEvent.reject, null);
    }

    public static RTSEventContainer sendData(JSONObject data) {
        return own(RTSEvent.sendData, data);
    }

    /**
     * Differs from sendData only in the event it names.
     */
    public static RTSEventContainer sendAuxiliaryData(JSONObject data) {
        return own(RTSEvent.sendAuxiliaryData, data);
    }
}
