package be.jalrovan.javahelperclasses.util.concurrent;

/**
 * Provides atomic primitive integer access.
 * <p/>
 * It allows atomic increment (using incrementAndGet) and decrementation (using decrementAndGet) without the need for the synchronized keyword.
 */
public class AtomicInteger {

    private int value;

    /**
     * Reads and updates all go through this private lock, so they are serialized. Incrementing
     * past Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
     */
    private final Object lock = new Object();

    public AtomicInteger(int startValue) {
        value = startValue;
    }

    public int incrementAndGet() {
        synchronized (lock) {
            value++;
            return value;
        }
    }

    public int decrementAndGet() {
        synchronized (lock) {
            value--;
            return value;
        }
    }

    /**
     * Reading under the same lock means the thread sees the latest written value.
     */
    public int get() {
        synchronized (lock) {
            return value;
        }
    }

    public String toString() {
        return Integer.toString(get());
    }
}
