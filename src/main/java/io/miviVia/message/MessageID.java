package io.miviVia.message;

import io.miviVia.endpoint.FederationID;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Identifies a message by the federation that owns it and a UUID.
 */
public record MessageID(FederationID owner, UUID uuid) {

    private static final String OWNER = "o";
    private static final String UUID_KEY = "u";

    public boolean isOwner(FederationID federationID) {
        return owner.equals(federationID);
    }

    public JSONObject toJSON() {
        return new JSONObject().put(OWNER, owner.toString()).put(UUID_KEY, uuid.toString());
    }

    public static MessageID fromJSON(JSONObject json) {
        return new MessageID(FederationID.fromString(json.getString(OWNER)), UUID.fromString(json.getString(UUID_KEY)));
    }

    /**
     * The owner and the UUID joined by a slash, which neither contains.
     */
    @Override
    public String toString() {
        return owner + "/" + uuid;
    }

    public static MessageID fromString(String string) {
        int slash = string.indexOf('/');
        return new MessageID(FederationID.fromString(string.substring(0, slash)), UUID.fromString(string.substring(slash + 1)));
    }
}
