/*
 * Checks that ManifestConfig reads the session settings from the application's manifest meta-data
 * as a Boolean, a Double and a Kotlin Duration, and gives null for each key that is absent.
 */
package sessions.config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import kotlin.time.BoxedDuration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void readsSessionSettingsFromMetaData() {
        Bundle b = new Bundle();
        b.putBoolean("firebase_sessions_enabled", true);
        b.putDouble("firebase_sessions_sampling_rate", 0.25);
        b.putInt("firebase_sessions_sessions_restart_timeout", 30);
        // Puts the bundle into Robolectric's package info for this app, where a meta-data lookup
        // finds it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = b;

        ManifestConfig config = new ManifestConfig(app);
        assertEquals(Boolean.TRUE, config.getSessionEnabled());
        assertEquals(Double.valueOf(0.25), config.getSessionSamplingRate());
        // The int 30 means seconds; the expected Duration is boxed from its raw value so it
        // compares by value.
        assertEquals(BoxedDuration.box(DurationKt.toDuration(30, DurationUnit.SECONDS)), config.getSessionRestartTimeout());
    }

    @Test
    public void unsetKeysAreNull() {
        ManifestConfig config = new ManifestConfig(app);
        assertNull(config.getSessionEnabled());
        assertNull(config.getSessionSamplingRate());
        assertNull(config.getSessionRestartTimeout());
    }
}
