/*
 * Checks WellKnownApplications' mapping between application-type names and tag IDs. The fixed
 * registrations map both ways and appear in toJSON, unregistered names and tags fall back to
 * UNKNOWN, and mapApplicationType adds or overwrites entries. The last test registers "test.app"
 * in shared static state, and that mapping stays in place for any test that runs after it.
 */
package io.miviVia.subscription;

import io.miviVia.tag.TagID;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WellKnownApplicationsTest {

    @Test
    void registeredTypesMapBothWaysAndToJSON() {
        // Pins one registered tag to its exact string form.
        assertEquals("a1ec851c-dd24-41aa-8941-0e7c3de49fc8", WellKnownApplications.getTagID(WellKnownApplications.THING).toString());
        assertEquals(WellKnownApplications.WHITE_STAR_CORE,
                WellKnownApplications.getApplicationType(WellKnownApplications.getTagID(WellKnownApplications.WHITE_STAR_CORE)));
        // Every registered pair must map back from its tag, count as well known and appear in
        // toJSON under its type name.
        WellKnownApplications.getApplicationTypeToTagID().forEach((type, tagID) -> {
            assertEquals(type, WellKnownApplications.getApplicationType(tagID));
            assertTrue(WellKnownApplications.isWellKnownApplication(tagID));
            assertEquals(tagID.toString(), WellKnownApplications.toJSON().getString(type));
        });
        // toJSON holds exactly one entry per registered type.
        assertEquals(WellKnownApplications.getApplicationTypeToTagID().size(), WellKnownApplications.toJSON().length());
    }

    @Test
    void unregisteredFallsBackToUnknown() {
        TagID unknownTag = WellKnownApplications.getTagID(WellKnownApplications.UNKNOWN);
        TagID stranger = new TagID(UUID.randomUUID());
        // An unknown name gets the UNKNOWN tag, and a random tag maps to UNKNOWN without counting
        // as well known.
        assertEquals(unknownTag, WellKnownApplications.getTagID("no such type"));
        assertEquals(WellKnownApplications.UNKNOWN, WellKnownApplications.getApplicationType(stranger));
        assertFalse(WellKnownApplications.isWellKnownApplication(stranger));
    }

    @Test
    void mappingAddsAndOverwritesKeepingTheEarlierReverseEntry() {
        TagID first = new TagID(UUID.randomUUID());
        TagID second = new TagID(UUID.randomUUID());
        // The tag is given here as a string and below as a TagID, so both forms are accepted.
        WellKnownApplications.mapApplicationType("test.app", first.toString());
        assertEquals(first, WellKnownApplications.getTagID("test.app"));
        WellKnownApplications.mapApplicationType("test.app", second);
        assertEquals(second, WellKnownApplications.getTagID("test.app"));
        assertEquals("test.app", WellKnownApplications.getApplicationType(second));
        // Overwriting the type's tag leaves the first tag still mapping back to the type.
        assertEquals("test.app", WellKnownApplications.getApplicationType(first));
    }
}
