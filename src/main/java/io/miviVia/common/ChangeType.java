package io.miviVia.common;

/**
 * What happened to a changed object.
 */
public enum ChangeType {
    add,
    update,
}
