package be.jalrovan.audiointerface.event;

/**
 * Shows the result of the AudioEventFilter class
 */
public enum DiscardResult {

    /**
     * Means the filter keeps the event. Other values give the discard reason.
     */
    NO_DISCARD,
    AUDIO_PLAYER_NOT_CONFIGURED
}
