package be.jalrovan.audiointerface.event;

/**
 * Fired when a Play command has been given with a URL, but no AudioPlayer adhering to the given sink number was found.
 */
public class NoSuchPlayerEvent implements AudioEvent {
}
