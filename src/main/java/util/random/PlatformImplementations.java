package util.random;

/**
 * Holds the platform implementations. defaultPlatformRandom gives the default random source.
 */
public final class PlatformImplementations {
    public static final PlatformImplementations IMPLEMENTATIONS = new PlatformImplementations();

    public RandomSource defaultPlatformRandom() {
        return new PlatformRandom();
    }
}
