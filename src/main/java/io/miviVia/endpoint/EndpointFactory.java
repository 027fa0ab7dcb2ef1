/*
 * Keeps a process-wide registry of endpoints keyed by ID, seeded at class load with this process's
 * own endpoint under a random federation ID and endpoint ID that last as long as the class is
 * loaded. Peers enter through addEndpoint, which tells every registered listener of an add.
 * deleteEndpoint removes one endpoint and deleteFederation removes each endpoint of a federation;
 * both go through delete, which notifies only when something was actually removed. The map and the
 * listener list are concurrent collections, so lookups and iterations may run alongside changes
 * made on other threads.
 */
package io.miviVia.endpoint;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The endpoints known to this process, which is itself one endpoint of one federation. Peers'
 * endpoints enter and leave through addEndpoint, deleteEndpoint and deleteFederation.
 */
public final class EndpointFactory {

    private static final FederationID MY_FEDERATION_ID = FederationID.random();
    private static final EndpointID MY_ENDPOINT_ID = EndpointID.random();
    /**
     * Keyed by endpoint ID, so a second addEndpoint with the same ID replaces the earlier entry
     * and is still reported as an add.
     */
    private static final ConcurrentMap<EndpointID, Endpoint> endpoints = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so a listener that adds or removes listeners during a notification does not
     * disturb the iteration in progress.
     */
    private static final CopyOnWriteArrayList<EndpointChangeListener> listeners = new CopyOnWriteArrayList<>();

    static {
        // Put in before any caller can reach the map, so getEndpoint(getMyEndpointID()) finds it;
        // no listener hears of it because none can be registered yet.
        endpoints.put(MY_ENDPOINT_ID, new Endpoint(MY_ENDPOINT_ID, MY_FEDERATION_ID, MiviVia.getSystemCurrentTimeMillis()));
    }

    private EndpointFactory() {
    }

    public static EndpointID getMyEndpointID() {
        return MY_ENDPOINT_ID;
    }

    public static FederationID getMyFederationID() {
        return MY_FEDERATION_ID;
    }

    public static Endpoint getEndpoint(EndpointID endpointID) {
        return endpoints.get(endpointID);
    }

    /**
     * This process's own endpoint is never among them.
     */
    public static List<EndpointID> getAllOtherFederationMemberIDs(FederationID federationID) {
        // Filters by federation first and then drops this process's own ID, so asking about this
        // process's federation yields only its peers; an unknown federation gives an empty list.
        return endpoints.values().stream()
                .filter(endpoint -> endpoint.getFederationID().equals(federationID))
                .map(Endpoint::getEndpointID)
                .filter(endpointID -> !endpointID.equals(MY_ENDPOINT_ID))
                .collect(Collectors.toList());
    }

    public static void addEndpointChangeListener(EndpointChangeListener listener) {
        // addIfAbsent keeps a listener from being registered twice, so it is called at most once
        // per change.
        listeners.addIfAbsent(listener);
    }

    public static void removeEndpointChangeListener(EndpointChangeListener listener) {
        listeners.remove(listener);
    }

    public static void addEndpoint(Endpoint endpoint) {
        endpoints.put(endpoint.getEndpointID(), endpoint);
        // Listeners are notified after the put, so one that calls getEndpoint sees the new entry.
        listeners.forEach(listener -> listener.endpointChanged(endpoint, ChangeType.add, ChangeTarget.endpoint));
    }

    public static void deleteEndpoint(EndpointID endpointID) {
        delete(endpointID, ChangeTarget.endpoint);
    }

    public static void deleteFederation(FederationID federationID) {
        // The value view of a ConcurrentHashMap tolerates removal during iteration, so delete can
        // drop entries while this loop walks them.
        for (Endpoint endpoint : endpoints.values()) {
            if (endpoint.getFederationID().equals(federationID)) {
                // Reported with ChangeTarget.federation so listeners can tell a federation-wide
                // purge from a single endpoint deletion.
                delete(endpoint.getEndpointID(), ChangeTarget.federation);
            }
        }
    }

    private static void delete(EndpointID endpointID, ChangeTarget changeTarget) {
        // remove returns null for an unknown or already deleted ID, which suppresses the
        // notification, so a repeated delete does nothing.
        Endpoint endpoint = endpoints.remove(endpointID);
        if (endpoint != null) {
            listeners.forEach(listener -> listener.endpointDeleted(endpoint, changeTarget));
        }
    }
}
