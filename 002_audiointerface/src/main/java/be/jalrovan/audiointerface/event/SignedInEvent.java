package be.jalrovan.audiointerface.event;

/**
 * Fired when the interface has signed in on the network.
 */
public class SignedInEvent implements AudioEvent {
}
