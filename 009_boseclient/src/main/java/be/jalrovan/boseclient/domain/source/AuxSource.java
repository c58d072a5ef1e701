package be.jalrovan.boseclient.domain.source;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.command.ExecutableCommand;
import be.jalrovan.audiointerface.command.FindAudioCollectionsCommand;
import be.jalrovan.audiointerface.command.SetAndPlayStreamCommand;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.activator.CollectionActivationDetails;
import be.jalrovan.audiointerface.domain.activator.FavoriteActivationDetails;
import be.jalrovan.audiointerface.domain.activator.TrackActivationDetails;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioSourcesEvent;
import be.jalrovan.audiointerface.event.SingleAudioEventListener;
import be.jalrovan.boseclient.domain.BoseTrack;

import java.util.Arrays;

/**
 * One AUX input of a speaker, named by its sourceAccount: "AUX" on speakers with a single input,
 * "AUX1" to "AUX3" on systems with more.
 */
public class AuxSource extends AudioSource {

    private static final String NOT_SUPPORTED = "This feature is not possible on an AUX input";

    private static AuxSource ourInstance = new AuxSource(AUX);

    public static AuxSource getInstance() {
        return ourInstance;
    }

    public AuxSource(String sourceID) {
        super(sourceID);
    }

    public String getSourceID() {
        return getName();
    }

    public void activate(AudioInterface audioInterface, CollectionActivationDetails collectionActivationDetails) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    public void activate(AudioInterface audioInterface, TrackActivationDetails trackActivationDetails) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    /**
     * The favorite index is ignored: the player is switched to this input.
     */
    public void activate(AudioInterface audioInterface, FavoriteActivationDetails favoriteActivationDetails) {
        audioInterface.execute(new SetAndPlayStreamCommand(
                favoriteActivationDetails.getAudioPlayerToActivate(),
                this,
                new BoseTrack(AUX, getSourceID())
        ));
    }

    /**
     * Asks the player for its sources and switches it to the first of inputsToTry that it reports
     * ready. Nothing happens when none is.
     */
    public void activateAuxInput(final AudioInterface audioInterface, final AudioPlayer requestedPlayer, final String... inputsToTry) {
        // Registered before the request is sent, so the answer cannot arrive unheard.
        audioInterface.registerListener(new SingleAudioEventListener(new Class[]{AudioSourcesEvent.class}, audioInterface) {
            @Override
            public void audioStateChangedOnce(AudioEvent audioEvent) {
                for (String inputToTry : inputsToTry) {
                    AuxSource input = new AuxSource(inputToTry);
                    if (Arrays.asList(((AudioSourcesEvent) audioEvent).getAudioSources()).contains(input)) {
                        input.activate(audioInterface, new FavoriteActivationDetails(requestedPlayer, (byte) 0));
                        return;
                    }
                }
            }
        });
        audioInterface.execute(new FindAudioCollectionsCommand(requestedPlayer, this));
    }

    public ExecutableCommand getBrowseCommand(AudioPlayer audioPlayer) {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AuxSource && getName().equals(((AuxSource) o).getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }
}
