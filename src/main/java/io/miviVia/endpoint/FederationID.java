package io.miviVia.endpoint;

import java.util.UUID;

/**
 * Identifies a federation by a UUID; its string form is the UUID's.
 */
public record FederationID(UUID uuid) {

    public static FederationID random() {
        return new FederationID(UUID.randomUUID());
    }

    public static FederationID fromString(String string) {
        return new FederationID(UUID.fromString(string));
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
