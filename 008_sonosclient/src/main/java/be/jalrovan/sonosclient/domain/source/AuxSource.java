/*
 * A single shared source that plays a player's own AUX input. Every activation path reduces to one
 * command, which streams the player's line-in or optical URI. The source offers nothing to browse.
 */
package be.jalrovan.sonosclient.domain.source;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.command.ExecutableCommand;
import be.jalrovan.audiointerface.command.SetAndPlayStreamCommand;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.activator.CollectionActivationDetails;
import be.jalrovan.audiointerface.domain.activator.FavoriteActivationDetails;
import be.jalrovan.audiointerface.domain.activator.TrackActivationDetails;
import be.jalrovan.sonosclient.domain.SonosPlayer;
import be.jalrovan.sonosclient.domain.SonosTrack;

public class AuxSource extends SonosSource {

    /**
     * Created eagerly when the class loads. getInstance always returns this object.
     */
    private static AuxSource ourInstance = new AuxSource();

    public static AuxSource getInstance() {
        return ourInstance;
    }

    private AuxSource() {
        // The "N/A" collection ID is what SonosSource equality compares.
        super("AUX", "N/A");
    }

    public void activate(AudioInterface audioInterface, CollectionActivationDetails collectionActivationDetails) {
        // Each overload keeps only the player to activate, which must be a SonosPlayer.
        activate(audioInterface, (SonosPlayer) collectionActivationDetails.getAudioPlayerToActivate());
    }

    public void activate(AudioInterface audioInterface, TrackActivationDetails trackActivationDetails) {
        activate(audioInterface, (SonosPlayer) trackActivationDetails.getAudioPlayerToActivate());
    }

    public void activate(AudioInterface audioInterface, FavoriteActivationDetails favoriteActivationDetails) {
        activate(audioInterface, (SonosPlayer) favoriteActivationDetails.getAudioPlayerToActivate());
    }

    public void activate(AudioInterface audioInterface, SonosPlayer audioPlayer) {
        audioInterface.execute(new SetAndPlayStreamCommand(
                audioPlayer,
                this,
                new SonosTrack(null, null, null, audioPlayer.getStreamUri(), "")
        ));
    }

    /**
     * Returns null, so callers must expect no browse command for this source.
     */
    public ExecutableCommand getBrowseCommand(AudioPlayer audioPlayer) {
        return null;
    }
}
