package io.miviVia.conversation;

/**
 * States of an RTS.
 */
public enum RTSState {
    active,
    park,
    reject,
}
