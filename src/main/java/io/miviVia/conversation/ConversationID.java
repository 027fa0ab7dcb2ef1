/*
 * Identifies a conversation by its owning federation and a UUID, and turns it into JSON under
 * short keys and back.
 */
package io.miviVia.conversation;

import io.miviVia.endpoint.FederationID;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Identifies a conversation by the federation that owns it and a UUID.
 */
public record ConversationID(FederationID owner, UUID uuid) {

    private static final String OWNER = "o";
    private static final String UUID_KEY = "u";

    public FederationID getOwner() {
        return owner;
    }

    public JSONObject toJSON() {
        return new JSONObject().put(OWNER, owner.toString()).put(UUID_KEY, uuid.toString());
    }

    public static ConversationID fromJSON(JSONObject json) {
        // Reads the two keys toJSON writes; a missing key makes getString throw.
        return new ConversationID(FederationID.fromString(json.getString(OWNER)), UUID.fromString(json.getString(UUID_KEY)));
    }
}
