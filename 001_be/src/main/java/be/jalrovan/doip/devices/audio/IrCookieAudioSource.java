package be.jalrovan.doip.devices.audio;

public class IrCookieAudioSource extends ExtendedAudioSource {

	public IrCookieAudioSource(byte cen, String dname, short dnbr, byte param, boolean ZoneControlled) {
		super(cen, dname, dnbr, param, ZoneControlled);
	}
	
	/**
	 * Sends only the parameter and action bytes, with message type 14.
	 */
	protected void SendIPAudioSrcMsg(byte audAct) {
		sendMessage((byte) 14, (byte) 0, new byte[] { mParam, audAct });
	}
	
}
