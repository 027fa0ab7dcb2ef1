/*
 * Records one endpoint: its ID, its federation, and the time in milliseconds it last changed. The
 * example passes the current clock for that time.
 */
package io.miviVia.endpoint;

/**
 * One endpoint: a member of a federation.
 */
public final class Endpoint {

    private final EndpointID endpointID;
    private final FederationID federationID;
    private final long lastChanged;

    public Endpoint(EndpointID endpointID, FederationID federationID, long lastChanged) {
        this.endpointID = endpointID;
        this.federationID = federationID;
        this.lastChanged = lastChanged;
    }

    public EndpointID getEndpointID() {
        return endpointID;
    }

    public FederationID getFederationID() {
        return federationID;
    }

    public long getLastChanged() {
        return lastChanged;
    }
}
