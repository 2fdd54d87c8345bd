// Stand-in for Kotlin's kotlin.time.DurationUnit, with the one unit that is used.
package p7;

import java.util.concurrent.TimeUnit;

public enum d_2 {
    SECONDS(TimeUnit.SECONDS);

    public final TimeUnit timeUnit;

    d_2(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }
}
