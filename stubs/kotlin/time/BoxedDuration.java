// Stand-in for Kotlin's kotlin.time.Duration as Java sees it boxed: Kotlin's own box-impl has a name
// that Java source can't call. box wraps a raw value from DurationKt.toDuration.
package kotlin.time;

public final class BoxedDuration {
    public final long rawValue;

    private BoxedDuration(long rawValue) {
        this.rawValue = rawValue;
    }

    public static BoxedDuration box(long rawValue) {
        return new BoxedDuration(rawValue);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BoxedDuration && ((BoxedDuration) obj).rawValue == rawValue;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(rawValue);
    }
}
