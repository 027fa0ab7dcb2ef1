package io.miviVia;

/**
 * Unchecked exception for invalid use of the library.
 */
public class MiviViaException extends RuntimeException {

    public MiviViaException(String message) {
        super(message);
    }
}
