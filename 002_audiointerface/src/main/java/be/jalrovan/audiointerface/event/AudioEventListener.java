/*
 * Base for listeners that receive AudioEvents of the given types. Each instance takes a unique
 * index from a counter shared by all listeners. compareTo, equals and hashCode depend only on that
 * index, so sorted collections keep listeners in index order.
 */
package be.jalrovan.audiointerface.event;

import be.jalrovan.javahelperclasses.util.concurrent.AtomicInteger;

import java.util.EventListener;

public abstract class AudioEventListener implements EventListener, Comparable {

    private static AtomicInteger sharedCounter = new AtomicInteger(0);
    private int index;

    /**
     * Filled from varargs, so a listener built with no types gets an empty array, not null.
     */
    protected Class[] type;

    protected AudioEventListener(Class... type) {
        this.type = type;

        index = sharedCounter.incrementAndGet();
    }

    @Override
    public int compareTo(Object o) {
        if (!(o instanceof AudioEventListener)) {
            throw new IllegalArgumentException("o must be an AudioEventListener");
        }

        // Example: listeners with indices 2 and 5 give -3, so the listener with index 2 sorts
        // first.
        return getIndex() - ((AudioEventListener) o).getIndex();
    }

    /**
     * Final, so equality stays tied to the index and agrees with hashCode for every subclass.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioEventListener)) return false;

        AudioEventListener that = (AudioEventListener) o;

        return index == that.index;
    }

    @Override
    public final int hashCode() {
        return index;
    }

    public abstract void onAudioEvent(AudioEvent event);

    public int getIndex() {
        return index;
    }

    public Class[] getTypes() {
        return type;
    }
}
