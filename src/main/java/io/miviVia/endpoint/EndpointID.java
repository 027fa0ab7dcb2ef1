package io.miviVia.endpoint;

import java.util.UUID;

/**
 * Identifies an endpoint by a UUID; its string form is the UUID's.
 */
public record EndpointID(UUID uuid) {

    public static EndpointID random() {
        return new EndpointID(UUID.randomUUID());
    }

    public static EndpointID fromString(String string) {
        return new EndpointID(UUID.fromString(string));
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
