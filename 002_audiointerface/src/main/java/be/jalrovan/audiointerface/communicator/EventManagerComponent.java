/*
 * Contract for components that can push an audio event to registered listeners.
 */
package be.jalrovan.audiointerface.communicator;

import be.jalrovan.audiointerface.event.AudioEvent;

public interface EventManagerComponent {
    void fireEvent(AudioEvent audioEvent);
}
