/*
 * Builds a SET_GROUP message whose PID value lists the leader's IDs followed by the new member's
 * ID.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.heosclient.protocol.GroupCommand;
import be.jalrovan.heosclient.protocol.HeosParameter;

public class GroupMessage extends GroupingMessage implements be.jalrovan.audiointerface.message.GroupMessage {

	public GroupMessage(HeosPlayer leader, HeosPlayer member) {
		super(GroupCommand.SET_GROUP);
		set(HeosParameter.PID, serializePlayerIDs(leader, member));
	}

	/**
	 * Example: a leader group with members 1 and 2 and a member with ID 5 give "1,2,5"; a plain
	 * leader with ID 7 gives "7,5".
	 */
	private Object serializePlayerIDs(HeosPlayer leader, HeosPlayer member) {
		return serializeLeaderIDs(leader) + PLAYERID_DELIMITER + member.getPlayerID();
	}

}
