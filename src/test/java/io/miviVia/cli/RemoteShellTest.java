/*
 * Exercises RemoteShell end to end through processRemoteCommand, using one shell built once from a
 * handler whose annotated methods cover argument conversion, header formatting, output flattening,
 * varargs, a header that cannot be formatted and a throwing command. run asserts success and
 * returns the text. assertMalformed asserts the malformedCommand status and checks that the text
 * contains a given fragment. The shell also gets an output converter that turns the string "drop"
 * into null, and the last test checks that MiviVia routes a remote command to this same shell.
 */
package io.miviVia.cli;

import io.miviVia.MiviVia;
import io.miviVia.common.RemoteCommandResult;
import io.miviVia.common.RemoteCommandResult.Status;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RemoteShellTest {

    private static final String NL = System.lineSeparator();
    // MiviVia hands lines to the first shell that registered, so the tests share one.
    private static RemoteShell shell;
    /**
     * Counts calls to badHeader, so a test can show that a header that fails to format stops the
     * command before its method runs.
     */
    private static final AtomicInteger invoked = new AtomicInteger();

    public enum Color { red }

    public static class Handler {

        /**
         * The header is formatted with the arguments and printed before the result, giving "adding
         * 2 and 3" and then 5 for add 2 3.
         */
        @Command(header = "adding %d and %d")
        public int add(int a, int b) {
            return a + b;
        }

        @Command
        public String mix(long l, Double d, boolean b, Color c) {
            return l + " " + d + " " + b + " " + c;
        }

        @Command
        public Object[] nested() {
            return new Object[]{1, new int[]{2, 3}, null, List.of("x")};
        }

        @Command
        public List<String> words(String... words) {
            return List.of(words);
        }

        /**
         * A %d conversion cannot format a String argument, so this command must fail before its
         * body runs.
         */
        @Command(header = "%d")
        public String badHeader(String s) {
            invoked.incrementAndGet();
            return s;
        }

        @Command
        public void fail() {
            throw new IllegalStateException("boom");
        }
    }

    @BeforeAll
    static void createShell() {
        CommandTable table = new CommandTable();
        table.addHandler(new Handler(), "");
        shell = new RemoteShell(table, List.of("TestApp"));
        // Turns the value "drop" into null, which the output then prints as "(null)".
        shell.getOutputConverter().addConverter(value -> "drop".equals(value) ? null : value);
    }

    private static String run(String line) {
        RemoteCommandResult result = shell.processRemoteCommand(line);
        // The result text is passed as the failure message, so a failed assertion shows why the
        // command failed.
        assertEquals(Status.success, result.getStatus(), result.getText());
        return result.getText();
    }

    private static void assertMalformed(String line, String message) {
        RemoteCommandResult result = shell.processRemoteCommand(line);
        assertEquals(Status.malformedCommand, result.getStatus());
        assertTrue(result.getText().contains(message), result.getText());
    }

    @Test
    void bannerNamesTheApplication() {
        // Spaces around ? are tolerated, and the banner uses the application name given to the
        // constructor.
        assertTrue(run(" ? ").startsWith("This is the TestApp,"));
    }

    @Test
    void commandRunsWithConvertedArgumentsAfterItsHeader() {
        assertEquals("adding 2 and 3" + NL + "5" + NL, run("add 2 3"));
        // TRUE is accepted as a boolean despite its case, and a command without a header prints
        // only its result.
        assertEquals("7 2.5 true red" + NL, run("mix 7 2.5 TRUE red"));
    }

    @Test
    void outputIsFlattenedAtTopLevelOnly() {
        // The nested array and list come out as labelled blocks of tab-indented elements, and the
        // null element produces no line.
        assertEquals(String.join(NL, "1", "Array", "\t2", "\t3", "Collection", "\tx", ""), run("nested"));
    }

    @Test
    void quotedTokenAndConvertedNullElement() {
        // The quotes keep "a b" as one varargs token, while "drop" reaches the output as null.
        assertEquals("a b" + NL + "(null)" + NL, run("words \"a b\" drop"));
    }

    @Test
    void blankLineIsNotProcessed() {
        // A line of only whitespace is notProcessed rather than malformedCommand.
        assertEquals(Status.notProcessed, shell.processRemoteCommand("   ").getStatus());
    }

    @Test
    void failuresGiveMalformedCommandWithTheMessage() {
        // Covers an unknown command, too few arguments, an int, boolean and enum value that cannot
        // be converted, a thrown exception and a header format error; each message names the
        // offending word or type.
        assertMalformed("nope 1", "nope");
        assertMalformed("add 1", "add");
        assertMalformed("add 1 x", "\"x\"");
        assertMalformed("mix 1 2 maybe red", "\"maybe\"");
        assertMalformed("mix 1 2 true blue", "\"blue\"");
        assertMalformed("fail", "boom");
        assertMalformed("badHeader x", "d != java.lang.String");
        // Zero shows that the bad header failed before badHeader was ever invoked.
        assertEquals(0, invoked.get());
    }

    @Test
    void helpListsTheCommands() {
        String help = run("?help");
        // Help lists each command with its parameter types, with varargs shown as String[].
        assertTrue(help.contains("add int int" + NL), help);
        assertTrue(help.contains("words String[]" + NL), help);
        assertTrue(help.contains("?help" + NL), help);
    }

    @Test
    void remoteCommandReachesTheRegisteredShell() {
        // Goes through the MiviVia singleton, whose text must match the shell's own for the same
        // line.
        assertEquals(run("add 2 3"), MiviVia.getInstance().processRemoteCommand("add 2 3").getText());
    }
}
