package io.miviVia.conversation;

import io.miviVia.endpoint.FederationID;
import org.json.JSONObject;

/**
 * Hears the data and controls that other endpoints publish in an RTS.
 */
public interface RTSListener {

    void processData(ConversationID conversationID, FederationID federationID, JSONObject data, long when);

    void processControl(ConversationID conversationID, FederationID federationID, RTSControl rtsControl, long when);
}
