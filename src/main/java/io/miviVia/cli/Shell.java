package io.miviVia.cli;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the shells: the command table, the application name and the conversion engines, plus
 * the shell's own ?help command.
 */
public abstract class Shell {

    protected final CommandTable commandTable;
    protected final String appName;
    protected final InputConversionEngine inputConverter = new InputConversionEngine();
    protected final OutputConversionEngine outputConverter = new OutputConversionEngine();

    protected Shell(CommandTable commandTable, List<String> path) {
        this.commandTable = commandTable;
        this.appName = path.get(0);
        // The banner tells users to enter ?help, so the shell serves it itself.
        commandTable.addHandler(this, "?");
    }

    public OutputConversionEngine getOutputConverter() {
        return outputConverter;
    }

    /**
     * One line per command: its name and its parameter types.
     */
    @Command
    public List<String> help() {
        List<String> lines = new ArrayList<>();
        for (ShellCommand command : commandTable.getCommands()) {
            StringBuilder line = new StringBuilder(command.getName());
            for (Class<?> paramClass : command.getMethod().getParameterTypes()) {
                line.append(' ').append(paramClass.getSimpleName());
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
