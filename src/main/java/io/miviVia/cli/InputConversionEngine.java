package io.miviVia.cli;

import io.miviVia.MiviViaException;

import java.lang.reflect.Array;
import java.util.List;

/**
 * Converts the argument tokens of a command line to the parameter types of its method.
 */
public final class InputConversionEngine {

    /**
     * The first token is the command name. A varargs parameter gets an array of the remaining
     * tokens.
     */
    public Object[] convertToParameters(List<Token> tokens, Class<?>[] paramClasses, boolean isVarArgs) {
        Object[] parameters = new Object[paramClasses.length];
        int fixedCount = isVarArgs ? paramClasses.length - 1 : paramClasses.length;
        for (int i = 0; i < fixedCount; i++) {
            parameters[i] = convert(tokens.get(i + 1).getString(), paramClasses[i]);
        }
        if (isVarArgs) {
            Class<?> elementClass = paramClasses[fixedCount].getComponentType();
            Object array = Array.newInstance(elementClass, tokens.size() - 1 - fixedCount);
            for (int i = 0; i < Array.getLength(array); i++) {
                Array.set(array, i, convert(tokens.get(fixedCount + 1 + i).getString(), elementClass));
            }
            parameters[fixedCount] = array;
        }
        return parameters;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(String string, Class<?> type) {
        try {
            if (type == String.class) {
                return string;
            } else if (type == int.class || type == Integer.class) {
                return Integer.valueOf(string);
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(string);
            } else if (type == double.class || type == Double.class) {
                return Double.valueOf(string);
            } else if (type == boolean.class || type == Boolean.class) {
                // Boolean.valueOf would read any other word as false.
                if (string.equalsIgnoreCase("true") || string.equalsIgnoreCase("false")) {
                    return Boolean.valueOf(string);
                }
            } else if (type.isEnum()) {
                return Enum.valueOf((Class) type, string);
            }
        } catch (IllegalArgumentException ex) {
            // falls through to the error below
        }
        throw new MiviViaException(String.format("Cannot convert \"%s\" to %s", string, type.getSimpleName()));
    }
}
