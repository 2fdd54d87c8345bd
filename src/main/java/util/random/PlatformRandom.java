/*
 * Supplies the Random held in its RandomStorage, throwing if the storage yields null.
 */
package util.random;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;

public final class PlatformRandom extends RandomProvider {
    public final RandomStorage implStorage = new RandomStorage();

    @Override
    public Random getRandom() {
        Random random = this.implStorage.get();
        Intrinsics.checkNotNullExpressionValue(random, "implStorage.get()");
        return random;
    }
}
