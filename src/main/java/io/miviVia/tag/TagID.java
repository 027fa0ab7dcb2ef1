package io.miviVia.tag;

import java.util.UUID;

/**
 * Identifies a tag by a UUID; its string form is the UUID's.
 */
public record TagID(UUID uuid) {

    public static TagID fromString(String string) {
        return new TagID(UUID.fromString(string));
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
