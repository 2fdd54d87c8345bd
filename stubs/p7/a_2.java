// Stand-in for Kotlin's kotlin.time.Duration as Java sees it boxed: m boxes a raw duration value.
package p7;

public final class a_2 {
    public final long rawValue;

    private a_2(long rawValue) {
        this.rawValue = rawValue;
    }

    public static a_2 m(long rawValue) {
        return new a_2(rawValue);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof a_2 && ((a_2) obj).rawValue == rawValue;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(rawValue);
    }
}
