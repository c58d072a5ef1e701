/*
 * Turns audio-interface requests into Sonos message envelopes. Each envelope pairs an Address with
 * one Sonos message, and every array built here holds exactly one envelope. Browse and
 * music-service queries go to Address.ANY. Volume, mute, play mode, queue and stream commands go
 * to the player's own address. Transport commands go to the group leader found by
 * getMasterAddress. Requests with no Sonos counterpart return null, and track search throws.
 */
package be.jalrovan.sonosclient;

import be.jalrovan.audiointerface.MessageFactory;
import be.jalrovan.audiointerface.communicator.HeartbeatMessageProvider;
import be.jalrovan.audiointerface.communicator.PlayerBootMessagesProvider;
import be.jalrovan.audiointerface.communicator.io.Address;
import be.jalrovan.audiointerface.communicator.io.MessageEnvelope;
import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioGroup;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioTrack;
import be.jalrovan.sonosclient.domain.SonosCollection;
import be.jalrovan.sonosclient.domain.SonosPlayer;
import be.jalrovan.sonosclient.domain.SonosTrack;
import be.jalrovan.sonosclient.domain.source.SonosSource;
import be.jalrovan.sonosclient.message.AddUriToQueueMessage;
import be.jalrovan.sonosclient.message.BecomeCoordinatorOfStandaloneGroupMessage;
import be.jalrovan.sonosclient.message.BrowseMessage;
import be.jalrovan.sonosclient.message.ClearPlayerQueueMessage;
import be.jalrovan.sonosclient.message.DeviceDescriptionMessage;
import be.jalrovan.sonosclient.message.FindVolumeMessage;
import be.jalrovan.sonosclient.message.GetTransportInfoMessage;
import be.jalrovan.sonosclient.message.MusicServicesMessage;
import be.jalrovan.sonosclient.message.NextMessage;
import be.jalrovan.sonosclient.message.PauseMessage;
import be.jalrovan.sonosclient.message.PlayMessage;
import be.jalrovan.sonosclient.message.PreviousMessage;
import be.jalrovan.sonosclient.message.SetAvTransportUriMessage;
import be.jalrovan.sonosclient.message.SetMuteMessage;
import be.jalrovan.sonosclient.message.SetPlayModeMessage;
import be.jalrovan.sonosclient.message.SetVolumeMessage;
import be.jalrovan.sonosclient.message.StopMessage;

public class SonosMessageFactory implements MessageFactory, PlayerBootMessagesProvider, HeartbeatMessageProvider {

    @Override
    public PlayerBootMessagesProvider getPlayerBootMessagesProvider() {
        return this;
    }

    @Override
    public HeartbeatMessageProvider getHeartbeatMessageProvider() {
        return null;
    }

    @Override
    public MessageEnvelope[] initialize(String[] hosts) {
        return null;
    }

    @Override
    public MessageEnvelope[] createFindPlayersMessage() {
        return null;
    }

    @Override
    public MessageEnvelope[] createFindAudioSourcesMessage() {
        // The player and source are not needed: the music services query goes to Address.ANY.
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new MusicServicesMessage())};
    }

    @Override
    public MessageEnvelope[] createFindCollectionsMessage(AudioPlayer audioPlayer, AudioSource audioSource) {
        // The source must be a SonosSource, or the cast throws ClassCastException. Its root object
        // ID is browsed.
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new BrowseMessage(((SonosSource) audioSource).getCollectionObjectID()))};
    }

    @Override
    public MessageEnvelope[] createFindCollectionMessage(AudioPlayer audioPlayer, AudioSource audioSource, String collectionNr) {
        // collectionNr is used directly as the object ID to browse. The player and source do not
        // affect the result.
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new BrowseMessage(collectionNr))};
    }

    @Override
    public MessageEnvelope[] createFindSubCollectionsMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection collection) {
        // A SonosCollection is browsed by its own object ID. Any other collection, such as the
        // root one, browses the source's root object ID, like createFindCollectionsMessage.
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new BrowseMessage(collection instanceof SonosCollection ? ((SonosCollection) collection).getCollectionID() : ((SonosSource) audioSource).getCollectionObjectID()))};
    }

    @Override
    public MessageEnvelope[] createFindSubCollectionMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection collection, String subCollectionNr) {
        // Delegates to the plural form, so the envelope browses the whole collection's object ID.
        return createFindSubCollectionsMessage(audioPlayer, audioSource, collection);
    }

    @Override
    public MessageEnvelope[] createFindTracksMessage(AudioPlayer audioPlayer, AudioSource audioSource) {
        // Same envelope as createFindCollectionsMessage: tracks at a source's top level are
        // browsed from its root object ID.
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new BrowseMessage(((SonosSource) audioSource).getCollectionObjectID()))};
    }

    @Override
    public MessageEnvelope[] createFindTracksMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection) {
        // Browses the collection's own object ID, like createFindSubCollectionsMessage.
        return createFindSubCollectionsMessage(audioPlayer, audioSource, audioCollection);
    }

    @Override
    public MessageEnvelope[] createFindTrackMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, String title, String artist, String album) {
        // Callers get an UnsupportedOperationException instead of an envelope.
        throw new UnsupportedOperationException("Not yet supported");
    }

    @Override
    public MessageEnvelope[] createFindPlayerDetailsMessage(AudioPlayer audioPlayer) {
        // The same message that getPlayerBootMessages sends, but addressed to the player's own
        // address.
        return new MessageEnvelope[]{new MessageEnvelope(((SonosPlayer) audioPlayer).getAddress(), new DeviceDescriptionMessage())};
    }

    @Override
    public MessageEnvelope[] createFindCurrentTrackDetailsMessage(AudioPlayer audioPlayer) {
        return null;
    }

    @Override
    public MessageEnvelope[] createFindCurrentPlayerStateMessage(AudioPlayer audioPlayer) {
        // Transport state is asked of the player itself, not its group leader.
        return new MessageEnvelope[]{new MessageEnvelope(((SonosPlayer) audioPlayer).getAddress(), new GetTransportInfoMessage())};
    }

    @Override
    public MessageEnvelope[] createPlayTrackMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioTrack audioTrack) {
        // Playing a track replaces the player's current stream with the track's URI and metadata.
        // The source plays no part.
        return createSetCurrentStreamMessage(audioPlayer, audioTrack);
    }

    @Override
    public MessageEnvelope[] createPlayTrackMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, AudioTrack audioTrack) {
        // The collection is ignored, and the result is the single-track play above.
        return createPlayTrackMessage(audioPlayer, audioSource, audioTrack);
    }

    @Override
    public MessageEnvelope[] createPlayCollectionMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection) {
        // Only queues the collection's URI. No clear or play envelope is added here.
        return createAddToQueueMessage(audioPlayer, audioCollection);
    }

    @Override
    public MessageEnvelope[] createResumeMessage(AudioPlayer audioPlayer) {
        // Play, pause and stop go to the group leader, like next and previous.
        return new MessageEnvelope[]{new MessageEnvelope(getMasterAddress(audioPlayer), new PlayMessage())};
    }

    @Override
    public MessageEnvelope[] createPauseMessage(AudioPlayer audioPlayer) {
        return new MessageEnvelope[]{new MessageEnvelope(getMasterAddress(audioPlayer), new PauseMessage())};
    }

    @Override
    public MessageEnvelope[] createStopMessage(AudioPlayer audioPlayer) {
        return new MessageEnvelope[]{new MessageEnvelope(getMasterAddress(audioPlayer), new StopMessage())};
    }

    @Override
    public MessageEnvelope[] createPreviousMessage(AudioPlayer audioPlayer) {
        return new MessageEnvelope[]{new MessageEnvelope(getMasterAddress(audioPlayer), new PreviousMessage())};
    }

    @Override
    public MessageEnvelope[] createNextMessage(AudioPlayer audioPlayer) {
        return new MessageEnvelope[]{new MessageEnvelope(getMasterAddress(audioPlayer), new NextMessage())};
    }

    @Override
    public MessageEnvelope[] createFindVolumeMessage(AudioPlayer audioPlayer) {
        // Volume envelopes go to each player individually. SonosBackPressureHandler may later
        // collapse queued SetVolumeMessage envelopes to the newest.
        return new MessageEnvelope[]{new MessageEnvelope(((SonosPlayer) audioPlayer).getAddress(), new FindVolumeMessage())};
    }

    @Override
    public MessageEnvelope[] createSetVolumeMessage(AudioPlayer audioPlayer, int level) {
        // The level is passed through unchanged, with no clamping to the configurer's 0 to 100
        // range.
        return new MessageEnvelope[]{new MessageEnvelope(((SonosPlayer) audioPlayer).getAddress(), new SetVolumeMessage(level))};
    }

    @Override
    public MessageEnvelope[] createMuteMessage(AudioPlayer audioPlayer, boolean muted) {
        return new MessageEnvelope[]{new MessageEnvelope(((SonosPlayer) audioPlayer).getAddress(), new SetMuteMessage(muted))};
    }

    @Override
    public MessageEnvelope[] createSetShuffleAndRepeatMessage(AudioPlayer audioPlayer, boolean shuffle, boolean repeat) {
        return new MessageEnvelope[]{new MessageEnvelope(((SonosPlayer) audioPlayer).getAddress(), new SetPlayModeMessage(shuffle, repeat))};
    }

    @Override
    public MessageEnvelope[] createClearPlayerQueueMessage(AudioPlayer audioPlayer) {
        return new MessageEnvelope[]{new MessageEnvelope(((SonosPlayer) audioPlayer).getAddress(), new ClearPlayerQueueMessage())};
    }

    @Override
    public MessageEnvelope[] createAddToQueueMessage(AudioPlayer audioPlayer, AudioCollection audioCollection) {
        // The collection must be a SonosCollection, or the cast throws ClassCastException. Its
        // stream URI and metadata are enqueued on the player.
        return new MessageEnvelope[]{new MessageEnvelope(((SonosPlayer) audioPlayer).getAddress(), new AddUriToQueueMessage(((SonosCollection) audioCollection).getStreamUri(), ((SonosCollection) audioCollection).getMetaData()))};
    }

    @Override
    public MessageEnvelope[] createSetCurrentStreamMessage(AudioPlayer audioPlayer, AudioTrack audioTrack) {
        return new MessageEnvelope[]{new MessageEnvelope(((SonosPlayer) audioPlayer).getAddress(), new SetAvTransportUriMessage(((SonosTrack) audioTrack).getStreamUri(), ((SonosTrack) audioTrack).getMetaData()))};
    }

    @Override
    public MessageEnvelope[] createOffMessage(AudioPlayer audioPlayer) {
        // Turning off is a stop, so it also goes to the group leader.
        return createStopMessage(audioPlayer);
    }

    @Override
    public MessageEnvelope[] createGroupMessage(AudioGroup audioGroup, AudioPlayer audioPlayer) {
        // The group object is cast to SonosPlayer, so it must be one. Joining sets the player's
        // transport URI to the group's grouping Rincon URI with empty metadata.
        return new MessageEnvelope[]{new MessageEnvelope(((SonosPlayer) audioPlayer).getAddress(), new SetAvTransportUriMessage(((SonosPlayer) audioGroup).getGroupingRinconUri(), ""))};
    }

    @Override
    public MessageEnvelope[] createUngroupMessage(AudioPlayer audioGroup, AudioPlayer audioPlayer) {
        // The group argument is not used. The player alone is told to become coordinator of its
        // own standalone group.
        return new MessageEnvelope[]{new MessageEnvelope(((SonosPlayer) audioPlayer).getAddress(), new BecomeCoordinatorOfStandaloneGroupMessage())};
    }

    /**
     * Returns null, like the other heartbeat methods.
     */
    public MessageEnvelope[] createHeartBeatMessage() {
        return null;
    }

    @Override
    public MessageEnvelope[] createFindGoupInfoMessage() {
        return null;
    }

    @Override
    public MessageEnvelope[] getPlayerBootMessages(String host) {
        // A boot message is built from the raw host string, because no SonosPlayer exists yet for
        // that host.
        return new MessageEnvelope[]{new MessageEnvelope(new Address(host), new DeviceDescriptionMessage())};
    }

    @Override
    public MessageEnvelope[] getHeartbeatMessage(String host) {
        return null;
    }

    /**
     * Resolves where transport commands go. A player with no group uses its own address. Otherwise
     * the leader's address is used, which requires the leader to be a SonosPlayer. Any exception,
     * such as a null leader or a failed cast, falls back to the player's own address. For example,
     * a player grouped under another player's leader sends its play command to that leader's
     * address.
     */
    public Address getMasterAddress(AudioPlayer audioPlayer) {
        try {
            if (audioPlayer.getCurrentGroup() == null) {
                return ((SonosPlayer) audioPlayer).getAddress();
            }
            return ((SonosPlayer) audioPlayer.getCurrentGroup().getLeader()).getAddress();
        } catch (Exception ex) {
            return ((SonosPlayer) audioPlayer).getAddress();
        }
    }
}
