/*
 * Holds one message's ID together with its current content and change time. The content and the
 * time are volatile, so readers on other threads see the latest replacement. The package-private
 * setHyperContent is the only way to change them after construction. The extract methods read the
 * body part of whatever content is current, and the is methods test those results for null.
 */
package io.miviVia.message;

import io.miviVia.content.HyperContent;
import io.miviVia.conversation.RTSControl;
import io.miviVia.endpoint.FederationID;
import org.json.JSONObject;

/**
 * A message of a conversation. Its content is replaced in place, stamped with the time of the
 * change.
 */
public final class Message {

    private final MessageID messageID;
    private volatile HyperContent hyperContent;
    private volatile long lastChanged;

    public Message(MessageID messageID, HyperContent hyperContent, long lastChanged) {
        this.messageID = messageID;
        this.hyperContent = hyperContent;
        this.lastChanged = lastChanged;
    }

    /**
     * Package-private, so only code in this package, such as MessageFactory, can replace the
     * content.
     */
    void setHyperContent(HyperContent hyperContent, long when) {
        this.hyperContent = hyperContent;
        this.lastChanged = when;
    }

    public MessageID getMessageID() {
        return messageID;
    }

    public FederationID getOwner() {
        return messageID.owner();
    }

    public long getLastChanged() {
        return lastChanged;
    }

    public boolean isRTSControl() {
        return extractRTSControl() != null;
    }

    public RTSControl extractRTSControl() {
        return hyperContent.getBodyPart().getRTSControl();
    }

    public boolean isRTSData() {
        return extractRTSData() != null;
    }

    public JSONObject extractRTSData() {
        return hyperContent.getBodyPart().getRTSData();
    }
}
