/*
 * Shared base for GROUP command messages, providing the comma delimiter and the rule for turning a
 * leader into a list of player IDs.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.domain.HeosGroup;
import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.heosclient.protocol.CommandType;
import be.jalrovan.heosclient.protocol.GroupCommand;

import java.util.Iterator;

abstract class GroupingMessage extends HeosMessage {

	protected static final char PLAYERID_DELIMITER = ',';

	GroupingMessage(GroupCommand command) {
		super(CommandType.GROUP, command.toString());
	}

	/**
	 * A HeosGroup yields its members' IDs in iteration order, joined by commas, so members 3 and 8
	 * give "3,8"; any other player yields just its own ID.
	 */
	protected static String serializeLeaderIDs(HeosPlayer leader) {
		if (leader instanceof HeosGroup) {
			HeosGroup group = (HeosGroup) leader;

			// Checked first because the next() call below would otherwise throw
			// NoSuchElementException on an empty member set.
			if (group.getMembers().isEmpty()) {
				throw new IllegalStateException("Cannot join a single player into a group");
			}

			Iterator<HeosPlayer> playerIterator = group.getMembers().iterator();
			// The first ID seeds the builder, so delimiters only go between IDs and never lead or
			// trail.
			StringBuilder stringBuilder = new StringBuilder(String.valueOf(playerIterator.next().getPlayerID()));
			while (playerIterator.hasNext()) {
				stringBuilder.append(PLAYERID_DELIMITER);
				stringBuilder.append(playerIterator.next().getPlayerID());
			}

			return stringBuilder.toString();
		}

		return String.valueOf(leader.getPlayerID());
	}

}
