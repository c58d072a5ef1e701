/*
 * A filter's index comes from a counter shared by all filters. Ordering, equality and hashing use
 * that index alone, so two filters are equal only when their indices match, whatever their type.
 * Subclasses decide per event in filterAudioEvent, returning NO_DISCARD or a reason.
 */
package be.jalrovan.audiointerface.event;

import be.jalrovan.javahelperclasses.util.concurrent.AtomicInteger;

import java.util.EventListener;

/**
 * Represents an object that listens to audio events before any audio listeners receive them.
 */
public abstract class AudioEventFilter implements EventListener, Comparable {

    /**
     * Static, so every subclass draws from the same sequence of indices.
     */
    private static AtomicInteger sharedCounter = new AtomicInteger(0);
    private int index;

    /**
     * A single Class here, whereas AudioEventListener accepts several types.
     */
    protected Class type;

    protected AudioEventFilter(Class type) {
        this.type = type;

        index = sharedCounter.incrementAndGet();
    }

    @Override
    public int compareTo(Object o) {
        if (!(o instanceof AudioEventFilter)) {
            throw new IllegalArgumentException("o must be an AudioEventFilter");
        }

        // Example: indices 3 and 7 give -4, so the filter with index 3 sorts first.
        return getIndex() - ((AudioEventFilter) o).getIndex();
    }

    /**
     * Declared final so subclasses cannot break the index-based identity that hashCode relies on.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioEventFilter)) return false;

        AudioEventFilter that = (AudioEventFilter) o;

        return index == that.index;
    }

    @Override
    public final int hashCode() {
        return index;
    }

    public abstract DiscardResult filterAudioEvent(AudioEvent event);

    public int getIndex() {
        return index;
    }

    public Class getType() {
        return type;
    }
}
