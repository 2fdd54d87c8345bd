/*
 * Reads session settings from the app's manifest meta-data, fetched once in the constructor. Each
 * getter returns null when its key is absent, so a caller can tell an unset value from false or
 * zero. refresh returns Unit through the interface's default and changes nothing.
 */
package sessions.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.time.BoxedDuration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public final class ManifestConfig implements SessionConfigSource {
    public static final Companion Companion = new Companion(null);
    public final Bundle metaData;

    public ManifestConfig(Context context) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            // Without GET_META_DATA, metaData comes back null even when the manifest declares
            // entries.
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Bundle.EMPTY lets every getter call containsKey without a null check.
            this.metaData = bundle == null ? Bundle.EMPTY : bundle;
        } catch (Throwable thrown) {
            // rethrow throws the original error itself, including the checked
            // NameNotFoundException; the throw keyword only tells the compiler that the
            // constructor ends here.
            throw rethrow(thrown);
        }
    }

    @Override
    public Boolean getSessionEnabled() {
        // The containsKey check is what separates a missing key, giving null, from a stored false.
        if (this.metaData.containsKey("firebase_sessions_enabled")) {
            return Boolean.valueOf(this.metaData.getBoolean("firebase_sessions_enabled"));
        }
        return null;
    }

    @Override
    public Double getSessionSamplingRate() {
        if (this.metaData.containsKey("firebase_sessions_sampling_rate")) {
            return Double.valueOf(this.metaData.getDouble("firebase_sessions_sampling_rate"));
        }
        return null;
    }

    @Override
    public Object refresh(Continuation<? super Unit> continuation) {
        return SessionConfigSource.DefaultImpls.refresh(this, continuation);
    }

    @Override
    public BoxedDuration getSessionRestartTimeout() {
        if (this.metaData.containsKey("firebase_sessions_sessions_restart_timeout")) {
            // The value is read as whole seconds. Example: 1800 gives a 30-minute duration.
            return BoxedDuration.box(DurationKt.toDuration(this.metaData.getInt("firebase_sessions_sessions_restart_timeout"), DurationUnit.SECONDS));
        }
        return null;
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds no state; the marker constructor only delegates to the no-argument one.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
