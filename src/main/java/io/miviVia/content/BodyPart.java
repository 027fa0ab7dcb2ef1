package io.miviVia.content;

import io.miviVia.conversation.RTSControl;
import org.json.JSONObject;

/**
 * One part of a message's content: either an RTS control or RTS data.
 */
public final class BodyPart {

    private final RTSControl rtsControl;
    private final JSONObject rtsData;

    public BodyPart(RTSControl rtsControl) {
        this.rtsControl = rtsControl;
        this.rtsData = null;
    }

    public BodyPart(JSONObject rtsData) {
        this.rtsControl = null;
        this.rtsData = rtsData;
    }

    public RTSControl getRTSControl() {
        return rtsControl;
    }

    public JSONObject getRTSData() {
        return rtsData;
    }
}
