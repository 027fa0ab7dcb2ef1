/*
 * Carries the status and text of one remote command line. MiviVia passes a line from listener to
 * listener while they answer notProcessed.
 */
package io.miviVia.common;

/**
 * Outcome of one remote command line: its status and the output or error text.
 */
public final class RemoteCommandResult {

    /**
     * Any status other than notProcessed stops MiviVia from asking further listeners.
     */
    public enum Status {
        success,
        malformedCommand,
        notProcessed,
    }

    private final Status status;
    private final String text;

    private RemoteCommandResult(Status status, String text) {
        this.status = status;
        this.text = text;
    }

    public static RemoteCommandResult success(String output) {
        return new RemoteCommandResult(Status.success, output);
    }

    public static RemoteCommandResult malformedCommand(String message) {
        return new RemoteCommandResult(Status.malformedCommand, message);
    }

    public static RemoteCommandResult notProcessed() {
        // Its text is null, so toString gives "notProcessed: null".
        return new RemoteCommandResult(Status.notProcessed, null);
    }

    public Status getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return status + ": " + text;
    }
}
