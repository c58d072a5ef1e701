/*
 * A player that stands for a group of players: it keeps an ordered member list, uses its inherited
 * player ID as the group ID, and names itself after its members. The leader is the member whose
 * player ID equals the group ID. addMember and removeMember keep the leader, the ID and the name
 * in step. Each overridden current-state getter reads from the leader, and falls back to the
 * inherited player's own values while no leader is set.
 */
package be.jalrovan.heosclient.domain;

import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioGroup;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioTrack;
import be.jalrovan.audiointerface.domain.PlayerState;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class HeosGroup extends HeosPlayer implements AudioGroup
{

    private static final String DEFAULT_NAME = "NewHeosGroup";

    /**
     * A raw list of AudioPlayer objects, cast on every read. Its order matters: the first member
     * supplies the group ID after a removal and leads the joined name.
     */
    private List members;
    private AudioPlayer leader;

    /**
     * Starts with no members and no leader; DEFAULT_NAME serves as both the name and the uri.
     */
    public HeosGroup(Integer groupID)
    {
        super(DEFAULT_NAME, groupID, DEFAULT_NAME);
        members = new LinkedList();
    }

    public HeosGroup(HeosPlayer leader)
    {
        // The group ID is set to the leader's ID before the leader is added, so addMember
        // recognises it as leader.
        this(leader.getPlayerID());
        addMember(leader);
    }

    public void addMember(AudioPlayer heosPlayer)
    {
        // The list accepts the same player twice, and the name then shows it twice.
        members.add(heosPlayer);
        rebuildGroupName();

        // Every member is cast to HeosPlayer, so adding any other AudioPlayer throws
        // ClassCastException. A player whose ID matches the group ID becomes leader, and its
        // theoretical state is copied to the group.
        if (isLeader((HeosPlayer) heosPlayer))
        {
            this.leader = heosPlayer;
            setTheoreticalPlayerState(((HeosPlayer) heosPlayer).getTheoreticalPlayerState());
        }
    }

    /**
     * The group ID moves to whichever member is now first in the list, and the name is rebuilt. A
     * removed leader hands over to that member, with the group's state, as addMember does. An
     * empty group keeps its ID and leader.
     */
    public void removeMember(AudioPlayer formerMember)
    {
        members.remove(formerMember);
        if (!members.isEmpty()) {
            setPlayerID(((HeosPlayer) members.get(0)).getPlayerID());
            if (!members.contains(leader)) {
                leader = (AudioPlayer) members.get(0);
                setTheoreticalPlayerState(((HeosPlayer) leader).getTheoreticalPlayerState());
            }
        }
        rebuildGroupName();
    }

    private void rebuildGroupName()
    {
        String name;

        // Example: members named A, B and C give "A + B + C"; a single member lends its own name;
        // an empty list falls back to DEFAULT_NAME.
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

    public boolean isLeader(HeosPlayer heosPlayer)
    {
        // Returns false while the group ID is null. Integers are compared with equals, so they
        // match by value, not by identity.
        return getPlayerID() != null && getPlayerID().equals(heosPlayer.getPlayerID());
    }

    public Integer getGroupID()
    {
        return getPlayerID();
    }

    public void setGroupID(Integer groupID)
    {
        setPlayerID(groupID);
    }

    public List getMembers()
    {
        // Returns the live list, so changes made through it skip the leader, ID and name updates.
        return members;
    }

    public AudioPlayer getLeader()
    {
        return leader;
    }

    /**
     * This getter and the ones below it all follow the same pattern. After only the groupID
     * constructor, leader is null and the inherited values answer.
     */
    @Override
    public AudioSource getCurrentSource()
    {
        return leader != null ? leader.getCurrentSource() : super.getCurrentSource();
    }

    @Override
    public AudioSource getLastSourceChange()
    {
        return leader != null ? leader.getLastSourceChange() : super.getLastSourceChange();
    }

    @Override
    public AudioCollection getCurrentCollection()
    {
        return leader != null ? leader.getCurrentCollection() : super.getCurrentCollection();
    }

    @Override
    public AudioTrack getCurrentTrack()
    {
        return leader != null ? leader.getCurrentTrack() : super.getCurrentTrack();
    }

    @Override
    public PlayerState getCurrentPlayerState()
    {
        return leader != null ? leader.getCurrentPlayerState() : super.getCurrentPlayerState();
    }

    @Override
    public Byte getCurrentFavoriteIndex()
    {
        return leader != null ? leader.getCurrentFavoriteIndex() : super.getCurrentFavoriteIndex();
    }

    @Override
    public Integer getCurrentVolume()
    {
        return leader != null ? leader.getCurrentVolume() : super.getCurrentVolume();
    }

    @Override
    public boolean isMuted()
    {
        return leader != null ? leader.isMuted() : super.isMuted();
    }
}
