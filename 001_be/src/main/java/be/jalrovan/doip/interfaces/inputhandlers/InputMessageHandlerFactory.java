/*
 * Picks a handler for a bus command byte; only the Prosoft command has one, so every other command
 * yields null and callers must check for it.
 */
package be.jalrovan.doip.interfaces.inputhandlers;

import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.BusCommands;

public class InputMessageHandlerFactory {
	
	public static InputMessageHandler createInputMessageHandler(byte busCommand, Interface autobusInterface) {
		
		InputMessageHandler inputMessageHandler;
		
		switch (busCommand)
		{
			case BusCommands.Prosoft: {
				inputMessageHandler = new ProsoftInputMessageHandler(autobusInterface);
				break;
			}
			default : return null;
		}
		
		return  inputMessageHandler;
	}
}
