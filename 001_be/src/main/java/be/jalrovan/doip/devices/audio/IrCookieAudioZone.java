package be.jalrovan.doip.devices.audio;

public class IrCookieAudioZone extends ExtendedAudioZone {

	public IrCookieAudioZone(byte cen, String dname, short dnbr, byte kind,	byte param) {
		super(cen, dname, dnbr, kind, param);
	}
	
	/**
	 * Same message as the parent, but without the leading 64 byte.
	 */
	@Override
	protected void sendAudioMessage(byte audAct, byte info) {
		sendMessage((byte) 14, info, new byte[] {mParam, audAct });
	}
	
	
}
