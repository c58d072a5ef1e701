/*
 * Base for SYSTEM command messages, taking the command name from a SystemCommand's string form.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.CommandType;
import be.jalrovan.heosclient.protocol.SystemCommand;

abstract class SystemMessage extends HeosMessage {

	SystemMessage(SystemCommand command) {
		super(CommandType.SYSTEM, command.toString());
	}

}
