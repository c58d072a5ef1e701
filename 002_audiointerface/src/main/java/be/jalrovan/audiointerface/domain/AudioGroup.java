package be.jalrovan.audiointerface.domain;

import java.util.List;

/**
 * Contract for a group of audio players that has a leader and whose members can be added or
 * removed.
 */
public interface AudioGroup {

    List getMembers();

    AudioPlayer getLeader();

    void addMember(AudioPlayer aAudioPlayer);

    void removeMember(AudioPlayer aAudioPlayer);

}
