/*
 * Sends exactly what StopMessage sends: a STOP play state for the player.
 */
package be.jalrovan.heosclient.message;

public class OffMessage extends StopMessage implements be.jalrovan.audiointerface.message.OffMessage {

	public OffMessage(int playerID) {
		super(playerID);
	}

}
