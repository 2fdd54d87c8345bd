package util.random;

import java.util.Random;

/**
 * A RandomSource whose ints come from the Random that subclasses give.
 */
public abstract class RandomProvider extends RandomSource {
    public abstract Random getRandom();

    @Override
    public int getNextInt() {
        return getRandom().nextInt();
    }
}
