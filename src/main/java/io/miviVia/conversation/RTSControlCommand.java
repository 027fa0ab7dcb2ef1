package io.miviVia.conversation;

/**
 * Commands an RTS control carries to the other endpoints.
 */
public enum RTSControlCommand {
    active,
    park,
    reject,
}
