package util.random;

import h7.i_2;

import java.util.Random;

public final class PlatformRandom extends RandomProvider {
    public final RandomStorage implStorage = new RandomStorage();

    @Override
    public Random getRandom() {
        // Reads implStorage on every call instead of holding one Random field.
        Object obj = this.implStorage.get();
        i_2.d(obj, "implStorage.get()");
        return (Random) obj;
    }
}
