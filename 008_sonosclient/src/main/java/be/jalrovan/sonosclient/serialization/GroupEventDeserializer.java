/*
 * Builds a GroupEvent from a zone group state notification. deserialize descends from the property
 * set to the node whose children are zone groups. parseGroups turns each child into a SonosGroup
 * through parseGroup and drops groups that come back null. Members are matched to known players by
 * ZoneName through the shared audio player collection. The coordinator is found by comparing each
 * member's UUID attribute with the group's Coordinator attribute. The sending player plays no
 * part, so both overloads give the same event.
 */
package be.jalrovan.sonosclient.serialization;

import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.domain.AudioGroup;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.GroupEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.audiointerface.exception.NoSuchPlayerException;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.sonosclient.domain.SonosGroup;
import be.jalrovan.sonosclient.domain.SonosPlayer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class GroupEventDeserializer extends SonosEventDeserializer
{
    @Override
    protected AudioEvent deserialize(SonosPlayer sonosPlayer, Node propertySet, SerializedMessageEnvelope request) throws MessageDeserializationException
    {
        // The sender is not needed, so this delegates to the player-less overload.
        return deserialize(propertySet, request);
    }

    @Override
    protected AudioEvent deserialize(Node propertySet, SerializedMessageEnvelope request) throws MessageDeserializationException
    {
        // Descends four first-child levels, two below the ZoneGroupState element that
        // getDeserializedClasses matched on; every child of the node reached here is parsed as one
        // zone group.
        final Node zoneGroups = propertySet.getFirstChild().getFirstChild().getFirstChild().getFirstChild();
        final List groups = parseGroups(zoneGroups);
        return new GroupEvent((SonosGroup[]) groups.toArray(new SonosGroup[groups.size()]));
    }

    private List parseGroups(Node zoneGroups) throws MessageDeserializationException
    {
        // The capacity is only a hint; groups dropped by parseGroup leave the list shorter than
        // the child count.
        final List groups = new ArrayList(zoneGroups.getChildNodes().getLength());
        for (int i = 0; i < zoneGroups.getChildNodes().getLength(); i++)
        {
            final Node zoneGroup = zoneGroups.getChildNodes().item(i);
            final AudioGroup group = parseGroup(zoneGroup);
            // A null result means the group held a zone bridge or had no known coordinator.
            if (group != null)
                groups.add(group);
        }

        return groups;
    }

    private AudioGroup parseGroup(Node zoneGroup) throws MessageDeserializationException
    {
        // The lookups assume every zone group has a Coordinator attribute and every member has
        // ZoneName and UUID attributes.
        final String coordinatorRinconUri = zoneGroup.getAttributes().getNamedItem("Coordinator").getTextContent();
        SonosPlayer coordinator = null;
        // Has one slot per child node, so slots of members that match no player stay null.
        final SonosPlayer[] members = new SonosPlayer[zoneGroup.getChildNodes().getLength()];
        String rinconUri;
        for (int j = 0; j < zoneGroup.getChildNodes().getLength(); j++)
        {
            final Node groupMember = zoneGroup.getChildNodes().item(j);
            final Node isZoneBridgeNode = groupMember.getAttributes().getNamedItem("IsZoneBridge");
            // A single bridge member discards the whole group, even if earlier members were
            // already matched.
            if ((isZoneBridgeNode != null) && ("1".equals(isZoneBridgeNode.getTextContent()))) // Groups containing a zone bridge are skipped
                return null;
            final String name = groupMember.getAttributes().getNamedItem("ZoneName").getTextContent();
            rinconUri = groupMember.getAttributes().getNamedItem("UUID").getTextContent();
            // A member whose ZoneName matches no known player is skipped, and its slot keeps the
            // array default of null, which is not added to the group.
            try
            {
                members[j] = findPlayer(name);
            }
            catch (NoSuchPlayerException e)
            {
                continue;
            }
            // Only a member that matched a player can become coordinator, so an unknown
            // coordinator name leaves coordinator null.
            if (rinconUri.equals(coordinatorRinconUri))
                coordinator = members[j];
        }

        // With no matched coordinator there is no address or name to build the group from.
        if (coordinator == null)
        {
            Logger.info("No Coordinating player to deserialize SONOS groups");
            return null;
        }
        // The count includes every child slot except the coordinator's, unmatched ones too: three
        // members with one unknown give "<coordinator name> + 2".
        final SonosGroup group = new SonosGroup(coordinator.getName() + " + " + (members.length - 1), "Sonos Group", coordinator.getAddress(), coordinatorRinconUri);
        for (final SonosPlayer member : members)
            if (member != null)
                group.addMember(member);
        // Runs after members are added because it inspects the group's member list.
        handleSonosStereoPairs(group, coordinator, coordinatorRinconUri);
        return group;
    }

    @Override
    public Class getDeserializedClass()
    {
        return GroupEvent.class;
    }

    private SonosPlayer findPlayer(String name) throws NoSuchPlayerException
    {
        // A linear search by exact name; with duplicate names the first player in the collection
        // wins.
        for (final Object audioPlayer : getAudioPlayerCollection().getAudioPlayers())
            if (((SonosPlayer) audioPlayer).getName().equals(name))
                return (SonosPlayer) audioPlayer;
        throw new NoSuchPlayerException("No player found for name '" + name + "'");
    }

    private void handleSonosStereoPairs(SonosGroup group, SonosPlayer coordinator, String rinconURI)
    {
        // Exactly two members with the same name are treated as one stereo pair, and only then is
        // finaliseMerge called on the coordinator with the group's coordinator UUID.
        if ((group.getMembers().size() == 2) && ((SonosPlayer) group.getMembers().get(0)).getName().equals(((SonosPlayer) group.getMembers().get(1)).getName())) // Sonos stereo pair
        {
            coordinator.finaliseMerge(rinconURI);
        }
    }
}
