/*
 * Builds a SET_GROUP message that lists only the leader's IDs, with no member appended as
 * GroupMessage does.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.heosclient.protocol.GroupCommand;
import be.jalrovan.heosclient.protocol.HeosParameter;

public class UngroupMessage extends GroupingMessage implements be.jalrovan.audiointerface.message.UngroupMessage {

	public UngroupMessage(HeosPlayer group) {
		// A group with no members makes serializeLeaderIDs throw IllegalStateException during
		// construction.
		super(GroupCommand.SET_GROUP);
		set(HeosParameter.PID, serializeLeaderIDs(group));
	}

}
