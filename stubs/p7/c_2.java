// Stand-in for Kotlin's kotlin.time.DurationKt: o is toDuration of a whole number in a unit.
package p7;

public final class c_2 {
    public static long o(int value, d_2 unit) {
        return unit.timeUnit.toNanos(value);
    }
}
