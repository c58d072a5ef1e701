/*
 * The single AUX input source. Collection and track activation are refused. Favorite activation
 * and activateAuxInput both work in two rounds: a listener for AudioSourcesEvent looks for the
 * child source named like the target player, then a listener for AudioTracksEvent on that child
 * picks a track to play. In each round the listener is registered before the command whose reply
 * it handles is executed, so a reply that arrives during or right after execute is still caught.
 * ChildSource models one such child entry and refuses every activation itself.
 */
package be.jalrovan.heosclient.domain.source;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.command.FindAudioCollectionsCommand;
import be.jalrovan.audiointerface.command.PlayAudioTrackCommand;
import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioTrack;
import be.jalrovan.audiointerface.domain.activator.CollectionActivationDetails;
import be.jalrovan.audiointerface.domain.activator.FavoriteActivationDetails;
import be.jalrovan.audiointerface.domain.activator.TrackActivationDetails;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioSourcesEvent;
import be.jalrovan.audiointerface.event.AudioTracksEvent;
import be.jalrovan.audiointerface.event.SingleAudioEventListener;

public class AuxInputSource extends HeosSource
{
    /**
     * This message is shared with the nested ChildSource.
     */
    private static final String NOT_SUPPORTED = "This feature is not possible on AUX Input";

    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    private static AuxInputSource instance = new AuxInputSource();

    private AuxInputSource()
    {
        super(AUX_INPUT);
    }

    @Override
    public void activate(final AudioInterface audioInterface, final CollectionActivationDetails collectionActivationDetails)
    {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    @Override
    public void activate(final AudioInterface audioInterface, final TrackActivationDetails trackActivationDetails)
    {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    @Override
    public void activate(final AudioInterface audioInterface, final FavoriteActivationDetails favoriteActivationDetails)
    {
        // Handles the reply to the browse of this source that is executed at the end of this
        // method.
        audioInterface.registerListener(new SingleAudioEventListener(new Class[] {AudioSourcesEvent.class}, audioInterface) {
            @Override
            public void audioStateChangedOnce(AudioEvent audioEvent)
            {
                for (AudioSource audioSource : ((AudioSourcesEvent) audioEvent).getAudioSources()) {
                    // A child matches only when its name equals the target player's name exactly,
                    // case included. Each matching child gets its own track listener and its own
                    // browse command.
                    if (audioSource.getName().equals(favoriteActivationDetails.getAudioPlayerToActivate().getName())) {
                        audioInterface.registerListener(new SingleAudioEventListener(new Class[] {AudioTracksEvent.class}, audioInterface) {
                            @Override
                            public void audioStateChangedOnce(AudioEvent audioEvent)
                            {
                                // Plays the first track of the reply, and an empty reply plays
                                // nothing. The favorite index in the details is not used on this
                                // path.
                                if (((AudioTracksEvent) audioEvent).getAudioTracks().length > 0) {
                                    audioInterface.execute(new PlayAudioTrackCommand(favoriteActivationDetails.getAudioPlayerToActivate(), audioSource, AudioCollection.ROOT_COLLECTION, ((AudioTracksEvent) audioEvent).getAudioTracks()[0]));
                                }
                            }
                        });

                        audioInterface.execute(new FindAudioCollectionsCommand(favoriteActivationDetails.getAudioPlayerToActivate(), audioSource));
                    }
                }
            }
        });

        // Runs last, after the listener that awaits its reply has been registered.
        audioInterface.execute(new FindAudioCollectionsCommand(favoriteActivationDetails.getAudioPlayerToActivate(), this));
    }

    /**
     * Works like favorite activation but chooses the track by name. Inputs are tried in the given
     * order, and each one is checked against every title as a case-insensitive substring; the
     * first hit plays. Example: with inputs "aux2" then "aux" and titles "Analog" and "AUX1",
     * "aux2" matches nothing and "aux" matches "AUX1". If no input matches, or none is given,
     * nothing plays.
     */
    public void activateAuxInput(AudioInterface audioInterface, final AudioPlayer requestedPlayer, final String... inputsToTry)
    {
        audioInterface.registerListener(new SingleAudioEventListener(new Class[] {AudioSourcesEvent.class}, audioInterface) {
            @Override
            public void audioStateChangedOnce(AudioEvent audioEvent)
            {
                for (AudioSource audioSource : ((AudioSourcesEvent) audioEvent).getAudioSources()) {
                    if (audioSource.getName().equals(requestedPlayer.getName())) {
                        audioInterface.registerListener(new SingleAudioEventListener(new Class[] {AudioTracksEvent.class}, audioInterface) {
                            @Override
                            public void audioStateChangedOnce(AudioEvent audioEvent)
                            {
                                for (String inputToTry : inputsToTry) {
                                    // Only the input is lowercased here; each title is lowercased
                                    // in the check below, so case is ignored on both sides.
                                    inputToTry = inputToTry.toLowerCase();

                                    for (AudioTrack audioTrack : ((AudioTracksEvent) audioEvent).getAudioTracks()) {
                                        if (audioTrack.getTitle().toLowerCase().contains(inputToTry)) {
                                            audioInterface.execute(new PlayAudioTrackCommand(requestedPlayer, audioSource, AudioCollection.ROOT_COLLECTION, audioTrack));

                                            // Leaves the whole callback, so no later input or
                                            // track is tried once one has played.
                                            return;
                                        }
                                    }
                                }
                            }
                        });

                        audioInterface.execute(new FindAudioCollectionsCommand(requestedPlayer, audioSource));
                    }
                }
            }
        });

        audioInterface.execute(new FindAudioCollectionsCommand(requestedPlayer, this));
    }

    public static AuxInputSource getInstance()
    {
        return instance;
    }

    /**
     * A child entry under the AUX input, with its own name and source ID. All three activate
     * overloads throw UnsupportedOperationException with the AUX message.
     */
    public static class ChildSource extends HeosSource
    {

        public ChildSource(String name, Integer sourceID)
        {
            super(name, sourceID);
        }

        @Override
        public void activate(AudioInterface audioInterface, CollectionActivationDetails collectionActivationDetails)
        {
            throw new UnsupportedOperationException(NOT_SUPPORTED);
        }

        @Override
        public void activate(AudioInterface audioInterface, TrackActivationDetails trackActivationDetails)
        {
            throw new UnsupportedOperationException(NOT_SUPPORTED);
        }

        @Override
        public void activate(AudioInterface audioInterface, FavoriteActivationDetails favoriteActivationDetails)
        {
            throw new UnsupportedOperationException(NOT_SUPPORTED);
        }

    }
}
