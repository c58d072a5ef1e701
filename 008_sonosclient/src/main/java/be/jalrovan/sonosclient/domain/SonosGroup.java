/*
 * Models a set of grouped players as one player whose identity (name, display name, address,
 * rincon URI) is the leader's. addMember records members in order and renames the group after each
 * change. A member whose rincon URI matches the group's is taken as leader, and its theoretical
 * state is copied. Once a leader is known, the playback getters read from it. Until then they fall
 * back to the group's own inherited state.
 */
package be.jalrovan.sonosclient.domain;

import be.jalrovan.audiointerface.communicator.io.Address;
import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioGroup;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioTrack;
import be.jalrovan.audiointerface.domain.PlayerState;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SonosGroup extends SonosPlayer implements AudioGroup {

    private static final String DEFAULT_NAME = "NewSonosGroup";

    /**
     * Raw list of AudioPlayer members in the order they were added. That order fixes the order of
     * names in the group name.
     */
    private final List members = new LinkedList();

    private AudioPlayer leader;

    public SonosGroup(String name, String displayName, Address address, String rinconURI) {
        super(name, displayName, address, rinconURI);
    }

    /**
     * The group takes the leader's rincon URI first, so the addMember call below finds that
     * isLeader holds and sets the leader field at once.
     */
    public SonosGroup(SonosPlayer leader) {
        this(leader.getName(), leader.getDisplayName(), leader.getAddress(), leader.getRinconURI());
        addMember(leader);
    }

    public void addMember(AudioPlayer sonosPlayer) {
        members.add(sonosPlayer);
        rebuildGroupName();
        // Each member is cast to SonosPlayer after it has been added and the name rebuilt. Members
        // must therefore be SonosPlayer instances.
        if (isLeader((SonosPlayer) sonosPlayer)) {
            this.leader = sonosPlayer;
            setTheoreticalPlayerState(((SonosPlayer) sonosPlayer).getTheoreticalPlayerState());
        }
    }

    /**
     * Only the list and the name change. The leader field keeps its value even when the leader is
     * removed.
     */
    public void removeMember(AudioPlayer formerMember) {
        members.remove(formerMember);
        rebuildGroupName();
    }

    /**
     * Empty gives the default name, one member gives that member's name, and more are joined in
     * order. For example, "Kitchen" then "Hall" gives "Kitchen + Hall".
     */
    private void rebuildGroupName() {
        String name;
        if (members.isEmpty()) {
            name = DEFAULT_NAME;
        } else if (members.size() == 1) {
            name = ((AudioPlayer) members.get(0)).getName();
        } else {
            Iterator playerIterator = members.iterator();
            StringBuilder nameBuilder = new StringBuilder(((AudioPlayer) playerIterator.next()).getName());
            while (playerIterator.hasNext()) {
                nameBuilder.append(" + ");
                nameBuilder.append(((AudioPlayer) playerIterator.next()).getName());
            }
            name = nameBuilder.toString();
        }
        setName(name);
    }

    /**
     * Leadership is decided only by an equal rincon URI, not by object identity.
     */
    public boolean isLeader(SonosPlayer sonosPlayer) {
        return getRinconURI().equals(sonosPlayer.getRinconURI());
    }

    /**
     * Returns the live list, so changes made through it skip the renaming.
     */
    public List getMembers() {
        return members;
    }

    @Override
    public AudioPlayer getLeader() {
        return leader;
    }

    @Override
    public AudioSource getCurrentSource() {
        // Each getter below uses this same rule: leader first, then the inherited value.
        return leader != null ? leader.getCurrentSource() : super.getCurrentSource();
    }

    @Override
    public AudioSource getLastSourceChange() {
        return leader != null ? leader.getLastSourceChange() : super.getLastSourceChange();
    }

    @Override
    public AudioCollection getCurrentCollection() {
        return leader != null ? leader.getCurrentCollection() : super.getCurrentCollection();
    }

    @Override
    public AudioTrack getCurrentTrack() {
        return leader != null ? leader.getCurrentTrack() : super.getCurrentTrack();
    }

    @Override
    public PlayerState getCurrentPlayerState() {
        return leader != null ? leader.getCurrentPlayerState() : super.getCurrentPlayerState();
    }

    @Override
    public Byte getCurrentFavoriteIndex() {
        return leader != null ? leader.getCurrentFavoriteIndex() : super.getCurrentFavoriteIndex();
    }

    @Override
    public Integer getCurrentVolume() {
        return leader != null ? leader.getCurrentVolume() : super.getCurrentVolume();
    }

    @Override
    public boolean isMuted() {
        return leader != null ? leader.isMuted() : super.isMuted();
    }

}
