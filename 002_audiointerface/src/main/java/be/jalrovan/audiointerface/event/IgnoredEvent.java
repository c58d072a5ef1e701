package be.jalrovan.audiointerface.event;

/**
 * Represents an ignored event, can be used for informing the developer of events without exposing any information.
 */
public class IgnoredEvent implements AudioEvent {

    /**
     * The private constructor allows no other instance, so this one can be compared by identity.
     */
    public static final IgnoredEvent DUMMY_EVENT = new IgnoredEvent();

    private IgnoredEvent() {
    }
}
