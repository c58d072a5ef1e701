/*
 * A zone modelled as a player that takes its leader's name, uri and deviceID and keeps a list of
 * members. The constructor adds the leader at once, so the leader is set and its theoretical state
 * copied before any other member joins.
 */
package be.jalrovan.boseclient.domain;

import be.jalrovan.audiointerface.domain.AudioGroup;
import be.jalrovan.audiointerface.domain.AudioPlayer;

import java.util.LinkedList;
import java.util.List;

/**
 * A zone: it takes the identity of its master (the leader) and shares the leader's state.
 */
public class BoseGroup extends BosePlayer implements AudioGroup {

    private final List members = new LinkedList();
    private AudioPlayer leader;

    public BoseGroup(BosePlayer leader) {
        super(leader.getName(), leader.getUri(), leader.getDeviceID());
        addMember(leader);
    }

    public void addMember(AudioPlayer bosePlayer) {
        members.add(bosePlayer);
        if (isLeader((BosePlayer) bosePlayer)) {
            leader = bosePlayer;
            setTheoreticalPlayerState(((BosePlayer) bosePlayer).getTheoreticalPlayerState());
        }
    }

    public void removeMember(AudioPlayer formerMember) {
        members.remove(formerMember);
    }

    /**
     * Matches by deviceID, so any player with the leader's ID counts as leader.
     */
    public boolean isLeader(BosePlayer bosePlayer) {
        return getDeviceID().equals(bosePlayer.getDeviceID());
    }

    public List getMembers() {
        return members;
    }

    public AudioPlayer getLeader() {
        return leader;
    }
}
