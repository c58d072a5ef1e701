/*
 * Extended audio zone that sends every audio frame as mParam followed by the action, without the
 * leading 64 byte.
 */
package be.jalrovan.doip.devices.audio;

import be.jalrovan.doip.queue.BusCommands;

public class IrCookieAudioZone extends ExtendedAudioZone {

	public IrCookieAudioZone(byte cen, String dname, short dnbr, byte kind,	byte param) {
		super(cen, dname, dnbr, kind, param);
	}
	
	@Override
	protected void sendAudioMessage(byte audAct, byte info) {
		sendMessage(BusCommands.AudioFunction, info, new byte[] {mParam, audAct });
	}
	
	
}
