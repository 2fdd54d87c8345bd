/*
 * Checks that the default RandomSource is one PlatformRandom whose storage gives each thread its
 * own Random, and that both ways of reaching the default draw from it.
 */
package util.random;

import static org.junit.Assert.*;

import java.util.Random;
import org.junit.Test;

public class RandomSourceTest {
    @Test
    public void defaultSourceDrawsFromThisThreadsRandom() throws Exception {
        RandomSource source = RandomSource.getDefault();
        assertSame(source, RandomSource.getDefault());
        RandomStorage storage = ((PlatformRandom) source).implStorage;
        Random mine = storage.get();
        assertSame(mine, storage.get());
        Random[] other = new Random[1];
        Thread t = new Thread(() -> other[0] = storage.get());
        t.start();
        t.join();
        assertNotNull(other[0]);
        assertNotSame(mine, other[0]);

        // Seeding this thread's slot with 42 makes both sources match a fresh Random(42); remove
        // in finally clears the slot.
        storage.set(new Random(42));
        Random expected = new Random(42);
        try {
            assertEquals(expected.nextInt(), source.getNextInt());
            assertEquals(expected.nextInt(), RandomSource.Default.getNextInt());
        } finally {
            storage.remove();
        }
    }
}
