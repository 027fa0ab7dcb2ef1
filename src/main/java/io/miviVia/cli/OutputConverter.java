package io.miviVia.cli;

/**
 * Turns a command's output value into what the shell prints; may return null.
 */
public interface OutputConverter {

    Object convertOutput(Object value);
}
