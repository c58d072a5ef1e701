/*
 * Forwards each input message unchanged to the owning interface's generic handler and returns
 * whatever boolean that handler gives back.
 */
package be.jalrovan.doip.interfaces.inputhandlers;

import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.TDSInputMessage;

public class GenericInputMessageHandler extends InputMessageHandler {

	GenericInputMessageHandler(Interface autobusInterface) {
		super(autobusInterface);
	}

	@Override
	public boolean handleInputMessage(TDSInputMessage m) {
		return mAutobusInterface.handleGenericInputMessage(m);
	}
}
