package be.jalrovan.audiointerface.event;

/**
 * AudioEvent to be propagated through the AudioInterface to the developer.
 */
public interface AudioEvent {
}
