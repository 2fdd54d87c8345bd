/*
 * Checks that SessionConfigs equality, hash code and toString use all five constructor fields,
 * nulls included.
 */
package sessions.config;

import static org.junit.Assert.*;

import org.junit.Test;

public class SessionConfigsTest {
    @Test
    public void equalsHashCodeAndToStringCoverAllFiveFields() {
        SessionConfigs base = new SessionConfigs(true, 0.5, 1800, 3600, 1000L);
        SessionConfigs same = new SessionConfigs(true, 0.5, 1800, 3600, 1000L);
        assertEquals(base, same);
        assertEquals(base.hashCode(), same.hashCode());
        assertNotEquals(base, null);
        assertEquals(new SessionConfigs(null, null, null, null, null), new SessionConfigs(null, null, null, null, null));

        // Each entry changes exactly one field of base; the fourth makes the cache duration null.
        SessionConfigs[] oneFieldDiffers = {
            new SessionConfigs(false, 0.5, 1800, 3600, 1000L),
            new SessionConfigs(true, 0.25, 1800, 3600, 1000L),
            new SessionConfigs(true, 0.5, 60, 3600, 1000L),
            new SessionConfigs(true, 0.5, 1800, null, 1000L),
            new SessionConfigs(true, 0.5, 1800, 3600, 2000L),
        };
        for (SessionConfigs other : oneFieldDiffers) {
            assertNotEquals(base, other);
            assertNotEquals(other, base);
            // Differing hash codes hold for these values, though the equals contract alone does
            // not require them.
            assertNotEquals(base.hashCode(), other.hashCode());
        }
        // Fields appear in constructor order; 0.5 prints as a double, the Integers and the Long
        // without decimals.
        assertEquals("SessionConfigs(sessionEnabled=true, sessionSamplingRate=0.5, sessionRestartTimeout=1800, "
                + "cacheDuration=3600, cacheUpdatedTime=1000)", base.toString());
    }
}
