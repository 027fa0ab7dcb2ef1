/*
 * Wraps exactly one body part as a message's content.
 */
package io.miviVia.content;

/**
 * The content of a message.
 */
public final class HyperContent {

    private final BodyPart bodyPart;

    public HyperContent(BodyPart bodyPart) {
        this.bodyPart = bodyPart;
    }

    public BodyPart getBodyPart() {
        return bodyPart;
    }
}
