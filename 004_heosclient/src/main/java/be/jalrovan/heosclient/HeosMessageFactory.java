/*
 * Turns generic audio commands into arrays of message envelopes holding heos message objects,
 * mostly sent to Address.ANY. Each method casts its generic arguments to the heos classes and
 * copies out their IDs, so callers must pass objects that HeosInterpreter accepts. Any other type
 * fails the cast with ClassCastException, and a null player or source makes the ID getter throw
 * NullPointerException. The same instance also serves as boot-message and heartbeat provider, so
 * one heartbeat array is shared across all three roles. Operations with no heos counterpart throw
 * UnsupportedOperationException.
 */
package be.jalrovan.heosclient;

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
import be.jalrovan.heosclient.domain.HeosCollection;
import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.heosclient.domain.HeosTrack;
import be.jalrovan.heosclient.domain.source.HeosSource;
import be.jalrovan.heosclient.message.ChangeEventRegistrationMessage;
import be.jalrovan.heosclient.message.FindAudioSourcesMessage;
import be.jalrovan.heosclient.message.FindCollectionMessage;
import be.jalrovan.heosclient.message.FindCollectionsMessage;
import be.jalrovan.heosclient.message.FindCurrentPlayerStateMessage;
import be.jalrovan.heosclient.message.FindCurrentTrackDetailsMessage;
import be.jalrovan.heosclient.message.FindPlayersMessage;
import be.jalrovan.heosclient.message.FindSubCollectionMessage;
import be.jalrovan.heosclient.message.FindSubCollectionsMessage;
import be.jalrovan.heosclient.message.FindTrackMessage;
import be.jalrovan.heosclient.message.FindTracksMessage;
import be.jalrovan.heosclient.message.FindVolumeMessage;
import be.jalrovan.heosclient.message.GroupMessage;
import be.jalrovan.heosclient.message.HeartBeatMessage;
import be.jalrovan.heosclient.message.MuteMessage;
import be.jalrovan.heosclient.message.NextMessage;
import be.jalrovan.heosclient.message.OffMessage;
import be.jalrovan.heosclient.message.PauseMessage;
import be.jalrovan.heosclient.message.PlayCollectionMessage;
import be.jalrovan.heosclient.message.PlayTrackMessage;
import be.jalrovan.heosclient.message.PreviousMessage;
import be.jalrovan.heosclient.message.ResumeMessage;
import be.jalrovan.heosclient.message.SetShuffleAndRepeatMessage;
import be.jalrovan.heosclient.message.SetVolumeMessage;
import be.jalrovan.heosclient.message.SignInMessage;
import be.jalrovan.heosclient.message.StopMessage;
import be.jalrovan.heosclient.message.UngroupMessage;

import java.util.LinkedList;
import java.util.List;

/**
 * The heos implementation of the MessageFactory interface.
 * Also implements the HeartbeatMessageProvider and PlayerBootMessagesProvider.
 */
public class HeosMessageFactory implements MessageFactory, PlayerBootMessagesProvider, HeartbeatMessageProvider {

    /**
     * Built once per factory and returned as-is by getHeartbeatMessage, so every heartbeat reuses
     * the same array and message object. A caller that changed the array would change every later
     * heartbeat.
     */
    private MessageEnvelope[] heartBeatMessageEnvelope = new MessageEnvelope[]{
            new MessageEnvelope(Address.ANY, new HeartBeatMessage())
    };

    /**
     * Returns this rather than a new object, so boot messages come from the same factory instance
     * and its state.
     */
    @Override
    public PlayerBootMessagesProvider getPlayerBootMessagesProvider() {
        return this;
    }

    @Override
    public HeartbeatMessageProvider getHeartbeatMessageProvider() {
        return this;
    }

    /**
     * Always brackets the optional sign-in between two registration messages, built with false
     * first and true last. Credentials {"u", "p"} give three envelopes: false, sign-in as u/p,
     * true. Null credentials or an array whose length is not exactly 2, such as {"u"} or {"u",
     * "p", "x"}, skip the sign-in and give two envelopes.
     */
    @Override
    public MessageEnvelope[] initialize(String[] credentials) {
        List<MessageEnvelope> messageEnvelopeList = new LinkedList<MessageEnvelope>();
        messageEnvelopeList.add(new MessageEnvelope(Address.ANY, new ChangeEventRegistrationMessage(false)));
        if(credentials != null && credentials.length == 2) {
            messageEnvelopeList.add(new MessageEnvelope(Address.ANY, new SignInMessage(credentials[0], credentials[1])));
        }
        messageEnvelopeList.add(new MessageEnvelope(Address.ANY, new ChangeEventRegistrationMessage(true)));
        // Converts to an array sized to the list, so the result has no trailing nulls.
        return messageEnvelopeList.toArray(new MessageEnvelope[messageEnvelopeList.size()]);
    }

    @Override
    public MessageEnvelope[] createFindPlayersMessage() {
        return new MessageEnvelope[]{
                new MessageEnvelope(Address.ANY, new FindPlayersMessage())
        };
    }

    @Override
    public MessageEnvelope[] createFindAudioSourcesMessage() {
        return new MessageEnvelope[]{
                new MessageEnvelope(Address.ANY, new FindAudioSourcesMessage())
        };
    }

    @Override
    public MessageEnvelope[] createFindCollectionsMessage(AudioPlayer audioPlayer, AudioSource audioSource) {
        // Only the source ID reaches the message. A null source throws NullPointerException before
        // any envelope is built.
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new FindCollectionsMessage(((HeosSource) audioSource).getSourceID()))};
    }

    @Override
    public MessageEnvelope[] createFindCollectionMessage(AudioPlayer audioPlayer, AudioSource audioSource, String collectionName) {
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new FindCollectionMessage(((HeosSource) audioSource).getSourceID()))};
    }

    @Override
    public MessageEnvelope[] createFindSubCollectionsMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection) {
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new FindSubCollectionsMessage(((HeosSource) audioSource).getSourceID(), getCollectionID(audioCollection)))};
    }

    @Override
    public MessageEnvelope[] createFindSubCollectionMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, String collectionName) {
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new FindSubCollectionMessage(((HeosSource) audioSource).getSourceID(), getCollectionID(audioCollection)))};
    }

    @Override
    public MessageEnvelope[] createFindTracksMessage(AudioPlayer audioPlayer, AudioSource audioSource) {
        // This overload passes null as the collection ID, the same value getCollectionID gives for
        // a collection that isn't a HeosCollection.
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new FindTracksMessage(((HeosSource) audioSource).getSourceID(), null))};
    }

    @Override
    public MessageEnvelope[] createFindTracksMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection) {
        // Collection IDs go through getCollectionID, so a null collection or ROOT_COLLECTION that
        // isn't a HeosCollection sends null rather than failing the cast.
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new FindTracksMessage(((HeosSource) audioSource).getSourceID(), getCollectionID(audioCollection)))};
    }

    @Override
    public MessageEnvelope[] createFindTrackMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, String title, String artist, String album) {
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new FindTrackMessage(((HeosSource) audioSource).getSourceID(), getCollectionID(audioCollection)))};
    }

    @Override
    public MessageEnvelope[] createFindPlayerDetailsMessage(AudioPlayer audioPlayer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MessageEnvelope[] createFindCurrentTrackDetailsMessage(AudioPlayer audioPlayer) {
        // Player-level messages like this one need only the player ID, taken after casting to
        // HeosPlayer.
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new FindCurrentTrackDetailsMessage(((HeosPlayer) audioPlayer).getPlayerID()))};
    }

    @Override
    public MessageEnvelope[] createFindCurrentPlayerStateMessage(AudioPlayer audioPlayer) {
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new FindCurrentPlayerStateMessage(((HeosPlayer) audioPlayer).getPlayerID()))};
    }

    @Override
    public MessageEnvelope[] createPlayTrackMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioTrack audioTrack) {
        // Needs all three heos types. For example, a HeosPlayer, a HeosSource and a HeosTrack with
        // media ID "m1" produce one PlayTrackMessage carrying player ID, source ID and "m1".
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new PlayTrackMessage(((HeosPlayer) audioPlayer).getPlayerID(), ((HeosSource) audioSource).getSourceID(), ((HeosTrack) audioTrack).getMediaID()))};
    }

    @Override
    public MessageEnvelope[] createPlayTrackMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, AudioTrack audioTrack) {
        // Delegates to the three-argument overload, so the message carries only player, source and
        // track IDs.
        return createPlayTrackMessage(audioPlayer, audioSource, audioTrack);
    }

    @Override
    public MessageEnvelope[] createPlayCollectionMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection) {
        // Unlike the track and source casts, the collection goes through getCollectionID, so a
        // non-heos collection becomes a null ID instead of an exception.
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new PlayCollectionMessage(((HeosPlayer) audioPlayer).getPlayerID(), ((HeosSource) audioSource).getSourceID(), getCollectionID(audioCollection)))};
    }

    @Override
    public MessageEnvelope[] createResumeMessage(AudioPlayer audioPlayer) {
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new ResumeMessage(((HeosPlayer) audioPlayer).getPlayerID()))};
    }

    @Override
    public MessageEnvelope[] createPauseMessage(AudioPlayer audioPlayer) {
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new PauseMessage(((HeosPlayer) audioPlayer).getPlayerID()))};
    }

    @Override
    public MessageEnvelope[] createStopMessage(AudioPlayer audioPlayer) {
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new StopMessage(((HeosPlayer) audioPlayer).getPlayerID()))};
    }

    @Override
    public MessageEnvelope[] createPreviousMessage(AudioPlayer audioPlayer) {
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new PreviousMessage(((HeosPlayer) audioPlayer).getPlayerID()))};
    }

    @Override
    public MessageEnvelope[] createNextMessage(AudioPlayer audioPlayer) {
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new NextMessage(((HeosPlayer) audioPlayer).getPlayerID()))};
    }

    @Override
    public MessageEnvelope[] createFindVolumeMessage(AudioPlayer audioPlayer) {
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new FindVolumeMessage(((HeosPlayer) audioPlayer).getPlayerID()))};
    }

    @Override
    public MessageEnvelope[] createSetVolumeMessage(AudioPlayer audioPlayer, int level) {
        // The level is passed through unchanged; the 0 to 100 bounds reported by HeosConfigurer
        // are not applied here.
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new SetVolumeMessage(((HeosPlayer) audioPlayer).getPlayerID(), level))};
    }

    @Override
    public MessageEnvelope[] createMuteMessage(AudioPlayer audioPlayer, boolean muted) {
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new MuteMessage(((HeosPlayer) audioPlayer).getPlayerID(), muted))};
    }

    @Override
    public MessageEnvelope[] createSetShuffleAndRepeatMessage(AudioPlayer audioPlayer, boolean shouldShuffle, boolean shouldRepeat) {
        // Both flags travel in one message, so changing shuffle alone still sends a repeat value.
        return new MessageEnvelope[]{new MessageEnvelope(Address.ANY, new SetShuffleAndRepeatMessage(((HeosPlayer) audioPlayer).getPlayerID(), shouldShuffle, shouldRepeat))};
    }

    @Override
    public MessageEnvelope[] createClearPlayerQueueMessage(AudioPlayer audioPlayer) {
        // This and the next two methods fail at once with an exception, so callers must not offer
        // queue or stream changes for this system.
        throw new UnsupportedOperationException("Clearing queue is not supported in Heos");
    }

    @Override
    public MessageEnvelope[] createAddToQueueMessage(AudioPlayer audioPlayer, AudioCollection audioCollection) {
        throw new UnsupportedOperationException("Adding to a queue is not supported in Heos");
    }

    @Override
    public MessageEnvelope[] createSetCurrentStreamMessage(AudioPlayer audioPlayer, AudioTrack audioStream) {
        throw new UnsupportedOperationException("Changing the stream is not supported in Heos");
    }

    @Override
    public MessageEnvelope[] createOffMessage(AudioPlayer audioPlayer) {
        return new MessageEnvelope[]{ new MessageEnvelope(Address.ANY, new OffMessage(((HeosPlayer) audioPlayer).getPlayerID()))};
    }

    @Override
    public MessageEnvelope[] createGroupMessage(AudioGroup audioGroup, AudioPlayer audioPlayer) {
        // The group is cast to HeosPlayer as well, so the AudioGroup passed in must also be a
        // HeosPlayer or the cast throws.
        return new MessageEnvelope[]{ new MessageEnvelope(Address.ANY, new GroupMessage((HeosPlayer) audioGroup, (HeosPlayer) audioPlayer))};
    }

    @Override
    public MessageEnvelope[] createUngroupMessage(AudioPlayer existingGroup, AudioPlayer leavingPlayer) {
        // Only the existing group reaches the message; the player argument is not part of it.
        return new MessageEnvelope[]{ new MessageEnvelope(Address.ANY, new UngroupMessage((HeosPlayer) existingGroup))};
    }

    private String getCollectionID(AudioCollection audioCollection) {
        // instanceof is false for null, so a null collection gives null without throwing.
        return (audioCollection instanceof HeosCollection) ? ((HeosCollection)audioCollection).getCollectionID() : null;
    }

    @Override
    public MessageEnvelope[] createFindGoupInfoMessage() {
        return null;
    }

    @Override
    public MessageEnvelope[] getPlayerBootMessages(String host) {
        // Unlike the other messages, the boot message is addressed to the given host, asking that
        // host for its players.
        return new MessageEnvelope[]{
                new MessageEnvelope(new Address(host), new FindPlayersMessage())
        };
    }

    @Override
    public MessageEnvelope[] getHeartbeatMessage(String host) {
        // The host argument does not affect the result; the same shared array from the field is
        // returned each time.
        return heartBeatMessageEnvelope;
    }
}
