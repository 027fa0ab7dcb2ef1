package io.miviVia.cli;

import io.miviVia.MiviViaException;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The commands a shell serves. One name may have several forms that differ in parameter count.
 */
public final class CommandTable {

    private final CopyOnWriteArrayList<ShellCommand> commands = new CopyOnWriteArrayList<>();

    /**
     * Registers each @Command method of the handler under prefix + method name.
     */
    public void addHandler(Object handler, String prefix) {
        for (Method method : handler.getClass().getMethods()) {
            Command command = method.getAnnotation(Command.class);
            if (command != null) {
                commands.add(new ShellCommand(handler, method, prefix + method.getName(), command.header()));
            }
        }
    }

    public List<ShellCommand> getCommands() {
        return List.copyOf(commands);
    }

    /**
     * The tokens after the name are the arguments; a varargs form takes its fixed count or more.
     */
    public ShellCommand getCommand(String name, List<Token> tokens) {
        int argumentCount = tokens.size() - 1;
        boolean known = false;
        for (ShellCommand command : commands) {
            if (command.getName().equals(name)) {
                known = true;
                Method method = command.getMethod();
                int fixedCount = method.isVarArgs() ? method.getParameterCount() - 1 : method.getParameterCount();
                if (argumentCount == fixedCount || method.isVarArgs() && argumentCount > fixedCount) {
                    return command;
                }
            }
        }
        throw new MiviViaException(known
                ? String.format("Command %s has no form with %d arguments", name, argumentCount)
                : "Unknown command " + name);
    }
}
