/*
 * Listener that deregisters itself from the AudioInterface on its first event and then hands that
 * event to audioStateChangedOnce.
 */
package be.jalrovan.audiointerface.event;

import be.jalrovan.audiointerface.AudioInterface;

public abstract class SingleAudioEventListener extends AudioEventListener {

    private AudioInterface audioInterface;

    protected SingleAudioEventListener(Class[] type, AudioInterface audioInterface) {
        super(type);

        this.audioInterface = audioInterface;
    }

    @Override
    public void onAudioEvent(AudioEvent audioEvent) {
        // Removal happens before the handler runs, so the listener is already deregistered even if
        // audioStateChangedOnce throws.
        audioInterface.removeListener(this);

        audioStateChangedOnce(audioEvent);
    }

    public abstract void audioStateChangedOnce(AudioEvent audioEvent);
}
