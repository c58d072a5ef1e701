/*
 * Declares the factory that turns players, sources, collections, tracks and plain values into
 * arrays of MessageEnvelope ready to send. Each request method returns an array, so a single
 * request can expand into several envelopes. AudioSystemFinder stamps every envelope of such an
 * array with the requesting command as originator and then hands the whole array to the
 * Communicator. Besides building messages, the factory exposes the providers for player boot
 * messages and heartbeat messages.
 */
package be.jalrovan.audiointerface;

import be.jalrovan.audiointerface.communicator.HeartbeatMessageProvider;
import be.jalrovan.audiointerface.communicator.PlayerBootMessagesProvider;
import be.jalrovan.audiointerface.communicator.io.MessageEnvelope;
import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioGroup;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioTrack;

public interface MessageFactory {

    PlayerBootMessagesProvider getPlayerBootMessagesProvider();

    HeartbeatMessageProvider getHeartbeatMessageProvider();

    /**
     * Builds envelopes from the given player subscription paths. Like every other request method,
     * it returns an array rather than a single message.
     */
    MessageEnvelope[] initialize(String[] subscriptionPathsForPlayers);

    MessageEnvelope[] createFindPlayersMessage();

    MessageEnvelope[] createFindPlayerDetailsMessage(AudioPlayer audioPlayer);

    MessageEnvelope[] createFindAudioSourcesMessage();

    MessageEnvelope[] createFindCollectionsMessage(AudioPlayer audioPlayer, AudioSource audioSource);

    MessageEnvelope[] createFindCollectionMessage(AudioPlayer audioPlayer, AudioSource audioSource, String collectionName);

    MessageEnvelope[] createFindSubCollectionsMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection);

    MessageEnvelope[] createFindSubCollectionMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, String subCollectionName);

    /**
     * Overload with no collection argument. AudioSystemFinder.findAudioTracks picks it when the
     * command's collection is null.
     */
    MessageEnvelope[] createFindTracksMessage(AudioPlayer audioPlayer, AudioSource audioSource);

    /**
     * Collection-scoped overload. AudioSystemFinder.findAudioTracks picks it when the command
     * carries a non-null collection.
     */
    MessageEnvelope[] createFindTracksMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection);

    /**
     * Title, artist and album are the lookup values. AudioSystemFinder.findAudioTrack passes the
     * command's collection here as it stands.
     */
    MessageEnvelope[] createFindTrackMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, String title, String artist, String album);

    MessageEnvelope[] createFindCurrentTrackDetailsMessage(AudioPlayer audioPlayer);

    MessageEnvelope[] createFindCurrentPlayerStateMessage(AudioPlayer audioPlayer);

    /**
     * Plays a track without a collection. The next overload adds the collection for the same
     * operation.
     */
    MessageEnvelope[] createPlayTrackMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioTrack track);

    MessageEnvelope[] createPlayTrackMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, AudioTrack track);

    MessageEnvelope[] createPlayCollectionMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection);

    MessageEnvelope[] createResumeMessage(AudioPlayer audioPlayer);

    MessageEnvelope[] createPauseMessage(AudioPlayer audioPlayer);

    MessageEnvelope[] createStopMessage(AudioPlayer audioPlayer);

    MessageEnvelope[] createPreviousMessage(AudioPlayer audioPlayer);

    MessageEnvelope[] createNextMessage(AudioPlayer audioPlayer);

    MessageEnvelope[] createFindVolumeMessage(AudioPlayer audioPlayer);

    /**
     * The volume is taken as a plain int. This interface states no range for it.
     */
    MessageEnvelope[] createSetVolumeMessage(AudioPlayer audioPlayer, int volume);

    MessageEnvelope[] createMuteMessage(AudioPlayer audioPlayer, boolean mute);

    /**
     * Both flags are set in one request. AddToQueueCommand calls the related command with true for
     * both.
     */
    MessageEnvelope[] createSetShuffleAndRepeatMessage(AudioPlayer audioPlayer, boolean shuffle, boolean repeat);

    MessageEnvelope[] createClearPlayerQueueMessage(AudioPlayer audioPlayer);

    MessageEnvelope[] createAddToQueueMessage(AudioPlayer audioPlayer, AudioCollection audioCollection);

    MessageEnvelope[] createSetCurrentStreamMessage(AudioPlayer audioPlayer, AudioTrack audioTrack);

    MessageEnvelope[] createOffMessage(AudioPlayer audioPlayer);

    /**
     * The group is paired with the player passed as primary.
     */
    MessageEnvelope[] createGroupMessage(AudioGroup audioGroup, AudioPlayer primaryPlayer);

    /**
     * Takes both the primary player and the secondary player being removed from it.
     */
    MessageEnvelope[] createUngroupMessage(AudioPlayer primaryPlayer, AudioPlayer secondaryPlayer);

    /**
     * Takes no arguments. AudioSystemFinder.findGroupInfo sends the result without tying it to any
     * player.
     */
    MessageEnvelope[] createFindGoupInfoMessage();
}
