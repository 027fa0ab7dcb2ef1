/*
 * Keeps a two-way registry between application type names and TagIDs, seeded by the static block
 * and extendable at runtime through mapApplicationType. Lookups in either direction fall back to
 * the UNKNOWN entry instead of returning null for unregistered keys. The registry can be read as a
 * copied map or exported as JSON.
 */
package io.miviVia.subscription;

import org.json.JSONObject;
import io.miviVia.tag.TagID;

import java.util.HashMap;
import java.util.Map;

public final class WellKnownApplications {

    public static final String UNKNOWN = "unknown";
    public static final String TEST_CLIENT = "io.miviVia.testClient";
    public static final String THING = "Thing";
    public static final String WHITE_STAR_CORE = "MiviViaCore";
    public static final String SOCIETY = "SOCIETY";
    public static final String WHITE_STAR_CHAT = "MiviViaChat";
    public static final String WHITE_STAR_SHELL = "MiviViaShell";
    public static final String WHITE_STAR_FILES = "MiviViaFiles";
    public static final String STAR_TALK = "io.miviVia.starTalk";

    /**
     * These two maps are inverses of each other, kept in step because every mapApplicationType
     * overload writes to both.
     */
    private static final Map<String, TagID> applicationTypeToTagID = new HashMap<>();
    private static final Map<TagID, String> tagIDToApplicationType = new HashMap<>();

    static {
        // UNKNOWN has to be registered here because getTagID uses its TagID as the fallback value.
        mapApplicationType(UNKNOWN, "bdbb552c-25b0-4836-8218-3c9d712968a1");
        mapApplicationType(TEST_CLIENT, "ee3447df-6ebb-4f45-86a8-f5600b7a6c8e");
        mapApplicationType(SOCIETY, "1623f477-95a1-4d15-9746-728690faa782");
        mapApplicationType(WHITE_STAR_CORE, "01a50b0c-3e67-49b4-b90c-3544396453f5");

        mapApplicationType(WHITE_STAR_CHAT, "4380141c-d93d-41fa-8f44-7aeb02933c84");
        mapApplicationType(WHITE_STAR_SHELL, "499430f6-3711-428a-9121-09f403d742a2");
        mapApplicationType(WHITE_STAR_FILES, "403c22a0-f509-4642-ac4d-a66fa3fa244e");

        mapApplicationType(THING, "a1ec851c-dd24-41aa-8941-0e7c3de49fc8");
        mapApplicationType(STAR_TALK, "005c957a-bc6f-466f-8b87-28d9fac7e134");
    }

    /**
     * Registering a name again overwrites its forward entry, but the reverse entry for its
     * previous TagID stays in place.
     */
    public static void mapApplicationType(String applicationType, String tagIDString) {
        TagID tagID = TagID.fromString(tagIDString);
        applicationTypeToTagID.put(applicationType, tagID);
        tagIDToApplicationType.put(tagID, applicationType);
    }

    public static void mapApplicationType(String applicationType, TagID tagID) {
        applicationTypeToTagID.put(applicationType, tagID);
        tagIDToApplicationType.put(tagID, applicationType);
    }

    public static String getApplicationType(TagID tagID) {
        return tagIDToApplicationType.getOrDefault(tagID, UNKNOWN);
    }

    public static TagID getTagID(String applicationType) {
        // An unregistered name, such as "foo", resolves to UNKNOWN's TagID.
        return applicationTypeToTagID.getOrDefault(applicationType, applicationTypeToTagID.get(UNKNOWN));
    }
    
    /**
     * UNKNOWN's own TagID counts as well-known here, even though it is the same TagID that
     * getTagID returns for unregistered names.
     */
    public static boolean isWellKnownApplication(TagID tagID) {
        return tagIDToApplicationType.containsKey(tagID);
    }

    public static Map<String, TagID> getApplicationTypeToTagID() {
        // Callers get a copy, so changing it does not alter the registry.
        return new HashMap<>(applicationTypeToTagID);
    }

    public static JSONObject toJSON() {
        JSONObject result = new JSONObject();
        // Each key is an application type name, and each value is its TagID's toString form.
        applicationTypeToTagID.forEach((applicationType, tagID) -> {
            result.put(applicationType, tagID.toString());
        });
        return result;
    }

}
