/*
 * Wraps an AudioEvent together with the DiscardResult that explains why it was set aside. Both
 * values are fixed at construction, and only the wrapped event has a public getter.
 */
package be.jalrovan.audiointerface.event;

public class AudioDiscardedEvent implements AudioEvent {

    private final AudioEvent discaredEvent;
    private final DiscardResult discardReason;

    public AudioEvent getDiscaredEvent() {
        return discaredEvent;
    }

    private DiscardResult getDiscardReason() {
        return discardReason;
    }

    public AudioDiscardedEvent(AudioEvent discaredEvent, DiscardResult discardReason) {
        this.discaredEvent = discaredEvent;
        this.discardReason = discardReason;
    }
}
