/*
 * Extended audio source whose SendIPAudioSrcMsg sends just mParam and the action, with info byte
 * 0, as its audio function payload.
 */
package be.jalrovan.doip.devices.audio;

import be.jalrovan.doip.queue.BusCommands;

public class IrCookieAudioSource extends ExtendedAudioSource {

	public IrCookieAudioSource(byte cen, String dname, short dnbr, byte param, boolean ZoneControlled) {
		super(cen, dname, dnbr, param, ZoneControlled);
	}
	
	protected void SendIPAudioSrcMsg(byte audAct) {
		sendMessage(BusCommands.AudioFunction, (byte) 0, new byte[] { mParam, audAct });
	}
	
}
