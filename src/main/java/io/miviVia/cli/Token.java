package io.miviVia.cli;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One word of a command line.
 */
public final class Token {

    // A double-quoted text is one token without its quotes; anything else splits on white space.
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private final String string;

    private Token(String string) {
        this.string = string;
    }

    public static List<Token> tokenize(String line) {
        List<Token> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(line);
        while (matcher.find()) {
            tokens.add(new Token(matcher.group(1) != null ? matcher.group(1) : matcher.group(2)));
        }
        return tokens;
    }

    public String getString() {
        return string;
    }
}
