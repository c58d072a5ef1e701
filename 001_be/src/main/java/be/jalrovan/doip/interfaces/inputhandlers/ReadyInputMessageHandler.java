/*
 * Treats every ready message as handled and does nothing else; the message content is never read.
 */
package be.jalrovan.doip.interfaces.inputhandlers;

import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.TDSInputMessage;

public class ReadyInputMessageHandler extends InputMessageHandler{

	public ReadyInputMessageHandler(Interface autobusInterface) {
		super(autobusInterface);
	}

	@Override
	public boolean handleInputMessage(TDSInputMessage m) {
		return true;
	}

}
