/*
 * Keeps the error flag of each player's audio interface in step with connection events from the
 * audio layer. A new or reconnected player clears its interface's error. A host disconnect puts
 * error -2 on every interface whose player sits at that host address. onAudioEvent routes each of
 * the three subscribed event types to its handler by instanceof.
 */
package be.jalrovan.doip.audioip.openaudio.audioeventlisteners;

import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventListener;
import be.jalrovan.audiointerface.event.HostDisconnectedEvent;
import be.jalrovan.audiointerface.event.NewAudioPlayerEvent;
import be.jalrovan.audiointerface.event.ReconnectPlayerEvent;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.doip.audioip.AudioInterfaceIP;
import be.jalrovan.doip.audioip.openaudio.OpenAudioDriver;
import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.exceptions.NoSuchDeviceException;

public class PlayerWriterErrorListener extends AudioEventListener {
    private final OpenAudioDriver openAudioDriver;

    public PlayerWriterErrorListener(OpenAudioDriver driver) {
        super(NewAudioPlayerEvent.class, HostDisconnectedEvent.class, ReconnectPlayerEvent.class);
        openAudioDriver = driver;
    }

    private void onNewAudioPlayerEvent(NewAudioPlayerEvent event) {
        AudioInterfaceIP audioInterface = openAudioDriver.getAudioPlayerCache().getAudioInterfaceIP(event.getAudioPlayer());
        // Interfaces unknown to the cache are ignored, and one already at ERROR_NO is left as it
        // is, so setError is only called on a real change.
        if (audioInterface == null) return;
        if (audioInterface.getError() == Errors.ERROR_NO) return;
        audioInterface.setError(Errors.ERROR_NO);
    }

    private void onReconnectPlayerEvent(ReconnectPlayerEvent event) {
        AudioInterfaceIP audioInterface = openAudioDriver.getAudioPlayerCache().getAudioInterfaceIP(event.getAudioPlayer());
        if (audioInterface == null) return;
        if (audioInterface.getError() == Errors.ERROR_NO) return;
        audioInterface.setError(Errors.ERROR_NO);
    }

    private void onHostDisconnectedEvent(HostDisconnectedEvent event) {
        // Every interface is scanned because the event carries only the host address, not a
        // player; the match compares the player's URI with that address.
        for (Object audioInterfaceObject : openAudioDriver.getAudioPlayerCache().allAudioInterfaceIPs()) {
            AudioInterfaceIP audioInterfaceIP = (AudioInterfaceIP)audioInterfaceObject;
            try {
                AudioPlayer player = openAudioDriver.findPlayer(audioInterfaceIP);
                if (player.getUri().equals(event.getHostAddress())) {
                    Logger.warn("Set audio interface " + audioInterfaceIP.name + " to error because of disconnect. " + event.getCause().toString());
                    // -2 is the same code PlayerListener sets for a player that has been missing
                    // too long, so both paths end in one error state.
                    audioInterfaceIP.setError((byte)-2);
                }
            } catch (NoSuchDeviceException e) {
                // No player for this interface, nothing to mark as disconnected
            }
        }
    }

    @Override
    public void onAudioEvent(AudioEvent audioEvent) {
        // Events of any other type fall through and are ignored.
        if (audioEvent instanceof NewAudioPlayerEvent) {
            onNewAudioPlayerEvent((NewAudioPlayerEvent)audioEvent);
        } else if (audioEvent instanceof HostDisconnectedEvent) {
            onHostDisconnectedEvent((HostDisconnectedEvent)audioEvent);
        } else if (audioEvent instanceof ReconnectPlayerEvent) {
            onReconnectPlayerEvent((ReconnectPlayerEvent)audioEvent);
        }
    }
}
