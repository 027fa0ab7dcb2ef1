package io.miviVia.cli;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes output values through the added converters, in the order they were added.
 */
public final class OutputConversionEngine {

    private final CopyOnWriteArrayList<OutputConverter> converters = new CopyOnWriteArrayList<>();

    public void addConverter(OutputConverter converter) {
        converters.add(converter);
    }

    public Object convertOutput(Object value) {
        for (OutputConverter converter : converters) {
            value = converter.convertOutput(value);
        }
        return value;
    }
}
