/*
 * Turns each generic request into one or more envelopes for the SoundTouch HTTP API, each pairing
 * an Address with a message; the same instance also supplies the boot and heartbeat messages for a
 * host. Keys and presets are sent as a press followed by a release, so those calls return two
 * envelopes in that order. Zone changes are built as XML from a BoseGroup, whose uri and deviceID
 * are its leader's, and are sent to that leader. Unsupported requests throw
 * UnsupportedOperationException, while a few return null or an empty array when there is nothing
 * to send.
 */
package be.jalrovan.boseclient;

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
import be.jalrovan.audiointerface.message.Message;
import be.jalrovan.boseclient.domain.BoseGroup;
import be.jalrovan.boseclient.domain.BosePlayer;
import be.jalrovan.boseclient.domain.BoseTrack;
import be.jalrovan.boseclient.message.BoseMessage;
import be.jalrovan.boseclient.message.HeartBeatMessage;
import be.jalrovan.boseclient.message.KeyMessage;
import be.jalrovan.boseclient.message.PresetMessage;
import be.jalrovan.boseclient.message.SelectMessage;
import be.jalrovan.boseclient.message.SetVolumeMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests to the SoundTouch HTTP API. Each goes to the player's own host, except the lookups any
 * speaker can answer, which go to Address.ANY. Browsing, queues and track play do not exist on
 * these speakers.
 */
public class BoseMessageFactory implements MessageFactory, PlayerBootMessagesProvider, HeartbeatMessageProvider {

    /**
     * Shared message of every UnsupportedOperationException thrown here.
     */
    private static final String NOT_SUPPORTED = "Not supported by Bose speakers";

    /**
     * The factory is its own boot and heartbeat provider, so all three roles share one object.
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
     * Returns null: no start-up messages are built for the given hosts.
     */
    @Override
    public MessageEnvelope[] initialize(String[] hosts) {
        return null;
    }

    @Override
    public MessageEnvelope[] createFindPlayersMessage() {
        return to(Address.ANY, new BoseMessage("/info"));
    }

    @Override
    public MessageEnvelope[] createFindPlayerDetailsMessage(AudioPlayer audioPlayer) {
        return to(audioPlayer, new BoseMessage("/info"));
    }

    @Override
    public MessageEnvelope[] createFindAudioSourcesMessage() {
        return to(Address.ANY, new BoseMessage("/sources"));
    }

    /**
     * The inputs of one speaker: its sources.
     */
    @Override
    public MessageEnvelope[] createFindCollectionsMessage(AudioPlayer audioPlayer, AudioSource audioSource) {
        return to(audioPlayer, new BoseMessage("/sources"));
    }

    @Override
    public MessageEnvelope[] createFindCollectionMessage(AudioPlayer audioPlayer, AudioSource audioSource, String collectionName) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    @Override
    public MessageEnvelope[] createFindSubCollectionsMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    @Override
    public MessageEnvelope[] createFindSubCollectionMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, String subCollectionName) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    @Override
    public MessageEnvelope[] createFindTracksMessage(AudioPlayer audioPlayer, AudioSource audioSource) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    @Override
    public MessageEnvelope[] createFindTracksMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    @Override
    public MessageEnvelope[] createFindTrackMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, String title, String artist, String album) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    /**
     * None: the answer to the player state request, and every change the speaker pushes, carry the
     * track too.
     */
    @Override
    public MessageEnvelope[] createFindCurrentTrackDetailsMessage(AudioPlayer audioPlayer) {
        return null;
    }

    @Override
    public MessageEnvelope[] createFindCurrentPlayerStateMessage(AudioPlayer audioPlayer) {
        return to(audioPlayer, new BoseMessage("/now_playing"));
    }

    @Override
    public MessageEnvelope[] createPlayTrackMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioTrack track) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    @Override
    public MessageEnvelope[] createPlayTrackMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, AudioTrack track) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    @Override
    public MessageEnvelope[] createPlayCollectionMessage(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    /**
     * PLAY, PAUSE, STOP, PREV_TRACK and NEXT_TRACK all go through key, giving a press and a
     * release envelope to the player's uri.
     */
    @Override
    public MessageEnvelope[] createResumeMessage(AudioPlayer audioPlayer) {
        return key(audioPlayer, "PLAY");
    }

    @Override
    public MessageEnvelope[] createPauseMessage(AudioPlayer audioPlayer) {
        return key(audioPlayer, "PAUSE");
    }

    @Override
    public MessageEnvelope[] createStopMessage(AudioPlayer audioPlayer) {
        return key(audioPlayer, "STOP");
    }

    @Override
    public MessageEnvelope[] createPreviousMessage(AudioPlayer audioPlayer) {
        return key(audioPlayer, "PREV_TRACK");
    }

    @Override
    public MessageEnvelope[] createNextMessage(AudioPlayer audioPlayer) {
        return key(audioPlayer, "NEXT_TRACK");
    }

    @Override
    public MessageEnvelope[] createFindVolumeMessage(AudioPlayer audioPlayer) {
        return to(audioPlayer, new BoseMessage("/volume"));
    }

    /**
     * The volume goes into a SetVolumeMessage as given; no range check happens here.
     */
    @Override
    public MessageEnvelope[] createSetVolumeMessage(AudioPlayer audioPlayer, int volume) {
        return to(audioPlayer, new SetVolumeMessage(volume));
    }

    /**
     * The MUTE key toggles.
     */
    @Override
    public MessageEnvelope[] createMuteMessage(AudioPlayer audioPlayer, boolean mute) {
        return key(audioPlayer, "MUTE");
    }

    @Override
    public MessageEnvelope[] createSetShuffleAndRepeatMessage(AudioPlayer audioPlayer, boolean shuffle, boolean repeat) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    @Override
    public MessageEnvelope[] createClearPlayerQueueMessage(AudioPlayer audioPlayer) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    @Override
    public MessageEnvelope[] createAddToQueueMessage(AudioPlayer audioPlayer, AudioCollection audioCollection) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    /**
     * A preset is pressed on the speaker; an input is selected as a ContentItem.
     */
    @Override
    public MessageEnvelope[] createSetCurrentStreamMessage(AudioPlayer audioPlayer, AudioTrack audioTrack) {
        // The track must be a BoseTrack, or the cast throws ClassCastException.
        BoseTrack boseTrack = (BoseTrack) audioTrack;
        // A preset key takes precedence: a track built from preset number 3 has key PRESET_3 and a
        // null source, so it becomes a press and a release of PRESET_3; an input track has a null
        // key and becomes one SelectMessage with its source and sourceAccount.
        if (boseTrack.getPresetKey() != null) {
            return to(audioPlayer, new PresetMessage("press", boseTrack.getPresetKey()), new PresetMessage("release", boseTrack.getPresetKey()));
        }
        return to(audioPlayer, new SelectMessage(boseTrack.getSource(), boseTrack.getSourceAccount()));
    }

    /**
     * POWER toggles, so a speaker already in standby gets nothing.
     */
    @Override
    public MessageEnvelope[] createOffMessage(AudioPlayer audioPlayer) {
        // Requires a BosePlayer; the standby flag read here is whatever was last set on the
        // player, and an empty array rather than null means nothing to send.
        if (((BosePlayer) audioPlayer).isStandby()) {
            return new MessageEnvelope[0];
        }
        return key(audioPlayer, "POWER");
    }

    /**
     * The group's master is sent the whole zone: its other members and the joining player.
     */
    @Override
    public MessageEnvelope[] createGroupMessage(AudioGroup audioGroup, AudioPlayer primaryPlayer) {
        BoseGroup group = (BoseGroup) audioGroup;
        // slaves returns a fresh list, so adding to it leaves the group's own members unchanged.
        List members = slaves(group);
        // The joining player is added once only; for example, with master A and member B, joining
        // C gives members B and C in the zone sent to A.
        if (!members.contains(primaryPlayer)) {
            members.add(primaryPlayer);
        }
        // Sent to the group's uri, which is the leader's, since BoseGroup copies it in its
        // constructor.
        return to(group, new BoseMessage("/setZone", zone(group, members)));
    }

    /**
     * A leaving master takes all the others out of its zone, which dissolves it.
     */
    @Override
    public MessageEnvelope[] createUngroupMessage(AudioPlayer primaryPlayer, AudioPlayer secondaryPlayer) {
        // primaryPlayer must be a BoseGroup, or the cast throws ClassCastException.
        BoseGroup group = (BoseGroup) primaryPlayer;
        List members = new ArrayList();
        // For a zone of master A with B and C, removing B lists only B, while removing A lists B
        // and C so every slave leaves.
        if (group.isLeader((BosePlayer) secondaryPlayer)) {
            members = slaves(group);
        } else {
            members.add(secondaryPlayer);
        }
        return to(group, new BoseMessage("/removeZoneSlave", zone(group, members)));
    }

    @Override
    public MessageEnvelope[] createFindGoupInfoMessage() {
        return to(Address.ANY, new BoseMessage("/getZone"));
    }

    /**
     * Boot and heartbeat messages are addressed directly by the host string, with no AudioPlayer
     * involved.
     */
    @Override
    public MessageEnvelope[] getPlayerBootMessages(String host) {
        return to(new Address(host), new BoseMessage("/info"));
    }

    @Override
    public MessageEnvelope[] getHeartbeatMessage(String host) {
        return to(new Address(host), new HeartBeatMessage());
    }

    /**
     * Members whose deviceID differs from the group's, in member order; the leader is left out
     * because isLeader compares deviceIDs.
     */
    private static List slaves(BoseGroup group) {
        List slaves = new ArrayList();
        for (Object member : group.getMembers()) {
            if (!group.isLeader((BosePlayer) member)) {
                slaves.add(member);
            }
        }
        return slaves;
    }

    /**
     * Builds the zone XML by string concatenation: the master attribute is the master's deviceID
     * and senderIPAddress its uri, then one member element per player with its uri as ipaddress
     * and its deviceID as text; an empty list gives a zone with no members.
     */
    private static String zone(BosePlayer master, List members) {
        StringBuilder zone = new StringBuilder("<zone master=\"" + master.getDeviceID() + "\" senderIPAddress=\"" + master.getUri() + "\">");
        for (Object member : members) {
            zone.append("<member ipaddress=\"").append(((BosePlayer) member).getUri()).append("\">")
                    .append(((BosePlayer) member).getDeviceID()).append("</member>");
        }
        return zone.append("</zone>").toString();
    }

    /**
     * Press before release: both envelopes share the address and are returned in that order.
     */
    private static MessageEnvelope[] key(AudioPlayer audioPlayer, String key) {
        return to(audioPlayer, new KeyMessage("press", key), new KeyMessage("release", key));
    }

    private static MessageEnvelope[] to(AudioPlayer audioPlayer, Message... messages) {
        return to(new Address(audioPlayer.getUri()), messages);
    }

    /**
     * One envelope per message, in argument order, all with the same address; no messages gives an
     * empty array.
     */
    private static MessageEnvelope[] to(Address address, Message... messages) {
        MessageEnvelope[] envelopes = new MessageEnvelope[messages.length];
        for (int i = 0; i < messages.length; i++) {
            envelopes[i] = new MessageEnvelope(address, messages[i]);
        }
        return envelopes;
    }
}
