package io.miviVia.common;

/**
 * Which kind of object a change or deletion is about.
 */
public enum ChangeTarget {
    message,
    conversation,
    endpoint,
    federation,
}
