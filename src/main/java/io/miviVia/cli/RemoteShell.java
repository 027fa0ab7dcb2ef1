/*
 * Runs shell commands that arrive as remote command lines and returns their printed output as text
 * instead of writing it to a console. processRemoteCommand tokenizes the line, looks the command
 * up in the inherited command table, converts the tokens to the method's parameter types, then
 * gathers a formatted header and the converted result in one StringBuilder. The appendOutput pair
 * and println build that text, and println also logs each line at FINE.
 */
package io.miviVia.cli;

import io.miviVia.MiviVia;
import io.miviVia.common.RemoteCommandResult;
import io.miviVia.endpoint.RemoteCommandListener;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class RemoteShell extends Shell implements RemoteCommandListener {

    private static final Logger LOG = Logger.getLogger(RemoteShell.class.getSimpleName());

    @Override
    public RemoteCommandResult processRemoteCommand(String commandLine) {
        // A bare ? (surrounding whitespace ignored) is answered before tokenizing, so it never
        // reaches the command table.
        if (commandLine.trim().equals("?")) {
            return RemoteCommandResult.success(String.format("This is the %1$s, for more information on the Shell, enter ?help", this.appName));
        }
        List<Token> tokens = Token.tokenize(commandLine);
        if (!tokens.isEmpty()) {
            final String commandName = tokens.get(0).getString();
            // Blank input or an empty first token falls through to notProcessed instead of being
            // reported as malformed.
            if (commandName != null && !commandName.isEmpty()) {
                try {
                    final ShellCommand commandToInvoke = this.commandTable.getCommand(commandName, tokens);
                    Class<?>[] paramClasses = commandToInvoke.getMethod().getParameterTypes();
                    Object[] parameters = inputConverter.convertToParameters(tokens, paramClasses, commandToInvoke.getMethod().isVarArgs());
                    StringBuilder sb = new StringBuilder();
                    // The header is formatted with the converted parameters before the command
                    // runs, so if String.format throws, the catch below reports it and the command
                    // is never invoked.
                    appendHeader(sb, commandToInvoke.getHeader(), parameters);
                    Object result = commandToInvoke.invoke(parameters);
                    if (result != null) {
                        appendOutput(sb, result, outputConverter);
                    }
                    return RemoteCommandResult.success(sb.toString());
                } catch (Exception ex) {
                    // Lookup, conversion, header formatting and exceptions thrown by the command
                    // itself all end here, reported as malformed with only the exception message.
                    return RemoteCommandResult.malformedCommand(ex.getMessage());
                }
            }
        }
        return RemoteCommandResult.notProcessed();
    }

    /**
     * Flattens one level: a top-level array or collection prints each element at indent 0 with no
     * Array or Collection label, so a list of "a" and "b" gives just two lines.
     */
    private void appendOutput(final StringBuilder sb, Object obj, final OutputConversionEngine oce)
    {
        if (obj == null) {
            return;
        }
        obj = oce.convertOutput(obj);
        if (obj == null) {
            println(sb, "(null)");
        } else if (obj.getClass().isArray()) {
            int length = Array.getLength(obj);
            for (int i = 0; i < length; i++) {
                appendOutput(sb, Array.get(obj, i), 0, oce);
            }
        }
        else if (obj instanceof Collection) {
            Collection c = (Collection) obj;
            for (Object elem : c) {
                appendOutput(sb, elem, 0, oce);
            }
        }
        else {
            appendOutput(sb, obj, 0, oce);
        }
    }

    /**
     * Nested arrays and collections print a label and recurse one tab deeper: a top-level list
     * holding "x" and an array of "y" gives x, Array, then a tab and y, if the converter leaves
     * them unchanged. A null value prints nothing, but a value the converter maps to null prints
     * (null).
     */
    private void appendOutput(final StringBuilder sb, Object obj, int indent, final OutputConversionEngine oce)
    {
        if (obj == null) {
            return;
        }
        obj = oce.convertOutput(obj);
        sb.append("\t".repeat(Math.max(0, indent)));
        if (obj == null) {
            println(sb, "(null)");
        } else if (obj.getClass().isPrimitive()) {
            // primitives can be handled directly
            println(sb, obj);
        } else if (obj instanceof String) {
            // This is also handled directly
            println(sb, obj);
        } else if (obj.getClass().isArray()) {
            println(sb, "Array");
            int length = Array.getLength(obj);
            for (int i = 0; i < length; i++) {
                appendOutput(sb, Array.get(obj, i), indent + 1, oce);
            }
        } else if (obj instanceof Collection) {
            println(sb, "Collection");
            Collection c = (Collection) obj;
            for (Object elem : c) {
                appendOutput(sb, elem, indent + 1, oce);
            }
        } else if (obj instanceof Throwable) {
            // This is also handled directly
            println(sb, obj);
        } else
            println(sb, obj);
    }

    private void print(final StringBuilder sb, Object x) {
        sb.append(x);
    }

    private void println(final StringBuilder sb, Object x) {
        sb.append(x).append(System.lineSeparator());
        LOG.log(Level.FINE, "remoteCommand Output -> {0}", x);
    }

    /**
     * An absent or empty header adds no line; otherwise it is a format string whose placeholders
     * take the parameters in order, so %1$s is the first.
     */
    private void appendHeader(StringBuilder sb, String header, Object[] parameters) {
        if (header != null && !header.isEmpty()) {
            println(sb, String.format(header, parameters));
        }
    }

    public RemoteShell(CommandTable commandTable, List<String> path)
    {
        super(commandTable,path);
        // Registers with the MiviVia instance from inside the constructor, so remote commands
        // can reach this shell from then on.
        MiviVia.getInstance().addRemoteCommandListener(this);
    }
}
