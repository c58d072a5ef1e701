package be.jalrovan.boseclient.serialization;

import be.jalrovan.audiointerface.domain.AudioGroup;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.GroupEvent;
import be.jalrovan.boseclient.domain.BoseGroup;
import be.jalrovan.boseclient.domain.BosePlayer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A zone is one group led by its master. An empty zone, or one whose master is not a known player,
 * gives no group; members that are not known players are left out.
 */
public class GroupEventDeserializer extends BoseEventDeserializer {

    @Override
    protected AudioEvent deserialize(String host, Node zone) {
        BosePlayer master = findPlayerByDeviceID(((Element) zone).getAttribute("master"));
        if (master == null) {
            return new GroupEvent(new AudioGroup[0]);
        }
        BoseGroup group = new BoseGroup(master);
        NodeList members = ((Element) zone).getElementsByTagName("member");
        for (int i = 0; i < members.getLength(); i++) {
            BosePlayer member = findPlayerByDeviceID(members.item(i).getTextContent().trim());
            if (member != null && !group.isLeader(member)) {
                group.addMember(member);
            }
        }
        return new GroupEvent(new AudioGroup[]{group});
    }

    @Override
    public Class getDeserializedClass() {
        return GroupEvent.class;
    }
}
