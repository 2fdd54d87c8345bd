/*
 * Abstract source of ints with one shared default, created once at class load from
 * PlatformImplementations. The stateless Default subclass and its singleton pass each getNextInt
 * call to that shared source, looked up at call time.
 */
package util.random;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;

public abstract class RandomSource {
    public static final Default Default = new Default(null);
    public static final RandomSource defaultSource = PlatformImplementations.IMPLEMENTATIONS.defaultPlatformRandom();

    public abstract int getNextInt();

    public static final RandomSource getDefault() {
        return defaultSource;
    }

    public static final class Default extends RandomSource implements Serializable {
        public Default() {
        }

        public Default(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public int getNextInt() {
            return RandomSource.getDefault().getNextInt();
        }
    }
}
