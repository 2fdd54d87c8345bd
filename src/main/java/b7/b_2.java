package b7;

import util.random.PlatformRandom;
import util.random.RandomSource;

/**
 * Holds the platform implementations. b gives the default random source.
 */
public final class b_2 {
    public static final b_2 a = new b_2();

    public RandomSource b() {
        return new PlatformRandom();
    }
}
