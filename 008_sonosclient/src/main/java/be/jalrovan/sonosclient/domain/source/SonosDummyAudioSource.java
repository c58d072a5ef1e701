package be.jalrovan.sonosclient.domain.source;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.command.ExecutableCommand;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.activator.CollectionActivationDetails;
import be.jalrovan.audiointerface.domain.activator.FavoriteActivationDetails;
import be.jalrovan.audiointerface.domain.activator.TrackActivationDetails;
import be.jalrovan.audiointerface.util.Logger;

/**
 * A music service the player reports, which Sonos cannot activate. Without a collection object ID it
 * is equal by name and never a valid source; every activate call only logs a debug message.
 */
public class SonosDummyAudioSource extends SonosSource {

    private static final String ERROR_MESSAGE = "Sonos Cannot activate a music service source";

    public SonosDummyAudioSource(String name) {
        super(name, null);
    }

    public void activate(AudioInterface audioInterface, CollectionActivationDetails collectionActivationDetails) {
        Logger.debug(ERROR_MESSAGE);
    }

    public void activate(AudioInterface audioInterface, TrackActivationDetails trackActivationDetails) {
        Logger.debug(ERROR_MESSAGE);
    }

    public void activate(AudioInterface audioInterface, FavoriteActivationDetails favoriteActivationDetails) {
        Logger.debug(ERROR_MESSAGE);
    }

    public ExecutableCommand getBrowseCommand(AudioPlayer audioPlayer) {
        return null;
    }
}
