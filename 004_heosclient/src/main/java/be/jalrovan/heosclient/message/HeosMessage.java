/*
 * Holds the command type, command name and parameter container that each message in this package
 * carries; subclasses fill the parameters from their constructors through set.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.audiointerface.message.Message;
import be.jalrovan.heosclient.protocol.CommandType;
import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.heosclient.serialization.HeosParameters;

public class HeosMessage implements Message {

	private CommandType commandType;
	private String command;
	private HeosParameters heosParameters;

	public HeosMessage(CommandType commandType, String command) {
		this.commandType = commandType;
		this.command = command;
		this.heosParameters = new HeosParameters();
	}

	/**
	 * Protected so that only subclasses add entries; it returns whatever HeosParameters.set
	 * returns.
	 */
	protected HeosParameters set(HeosParameter key, Object value) {
		return heosParameters.set(key, value);
	}

	public CommandType getCommandType() {
		return commandType;
	}

	public String getCommand() {
		return command;
	}

	/**
	 * Returns the held container itself rather than a copy, so callers see the message's
	 * parameters and can change them.
	 */
	public HeosParameters getHeosParameters() {
		return heosParameters;
	}
}
