/*
 * Splits a Prosoft payload into chunks of at most 244 bytes. Each chunk gets a four-byte header
 * (total length, 1-based chunk number, chunk count) and the chunks are sent in order to one bus
 * address. One lazily created instance is shared.
 */
package be.jalrovan.doip.interfaces.outputhandlers;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.javahelperclasses.UByte;

/**
 * class to make sure the messages sent are in the right format (correct length, order etc...)
 *
 */
public class ProsoftOutputMessageHandler {
	
	private static ProsoftOutputMessageHandler mInstance = null;

	public static ProsoftOutputMessageHandler getInstance() {
		if (mInstance == null)
			mInstance = new ProsoftOutputMessageHandler();
		return mInstance;
	}

	private ProsoftOutputMessageHandler() {
		//hidden constructor
	}
	
	public void sendProsoftMessageToInterface(BusAddress ba, byte[] content) {
		
		//Max length = 248, minus length header minus order

		short contentLenght = (short) content.length;
		// The count is the length divided by 244, rounded up: 500 bytes gives 3 messages. Empty
		// content gives 0, and nothing is sent.
		byte numberOfTotalMessages = (byte) (contentLenght / 244);
		if ((contentLenght % 244) != 0) {
			numberOfTotalMessages++;
		}

		int startIndex, endIndex;
		for (int i = 1; i <= numberOfTotalMessages; i++) {
			startIndex = (i - 1) * 244;
			endIndex = i * 244;
			// Only the last chunk can be short; for 500 bytes, chunk 3 covers indexes 488 to 500.
			if (i == numberOfTotalMessages && (contentLenght % 244) != 0) {
				endIndex = (i - 1) * 244 + (contentLenght % 244); // start + remainder
			}
			byte[] messageBytes = new byte[(endIndex - startIndex) + 4];
			// Bytes 0-1 carry the whole content length, repeated in every chunk.
			UByte.AddShortToByteArray(contentLenght, messageBytes, 0);
			messageBytes[2] = (byte) i;
			messageBytes[3] = numberOfTotalMessages;

			System.arraycopy(content, startIndex, messageBytes, 4, (endIndex - startIndex));

			sendMessage(ba, messageBytes);
		}
	}
	
	/**
	 * Sends through the registered Interface for this address if one exists, otherwise through the
	 * static send that takes the address.
	 */
	private void sendMessage(BusAddress ba, byte[] message) {
			Interface lDestInterf = (Interface) TDSMain.cu.interfaces.get(ba);
	        if(lDestInterf != null) {
	        	lDestInterf.sendMessage(BusCommands.Prosoft, message);
	        }        
	        else
	        {
	        	Interface.sendMessage(BusCommands.Prosoft, ba, message);
	        }
	}
}
