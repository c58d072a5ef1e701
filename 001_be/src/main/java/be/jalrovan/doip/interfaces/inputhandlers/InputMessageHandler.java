/*
 * Base for per-command input handlers: each subclass keeps the interface it was built for and
 * reports whether a message was handled.
 */
package be.jalrovan.doip.interfaces.inputhandlers;

import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.TDSInputMessage;

public abstract class InputMessageHandler {
	
	protected Interface mAutobusInterface;
	
	InputMessageHandler(Interface autobusInterface) {
		mAutobusInterface = autobusInterface;
	}
	
	public abstract boolean handleInputMessage(TDSInputMessage m);
}
