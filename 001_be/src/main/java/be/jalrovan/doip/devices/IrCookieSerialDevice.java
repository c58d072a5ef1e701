package be.jalrovan.doip.devices;

public class IrCookieSerialDevice extends SerialDevice { // Copy of GTM the IRCookie is basically a gtm too

	public IrCookieSerialDevice(byte cen, String dname, short dnbr, byte param) {
		super(cen, dname, dnbr, param);
	}

	@Override
	protected boolean deviceOn(int cmd, byte act, byte lvl, byte opt, byte[] data) {
		this.sendMessage((byte) 0x0E, (byte) 0x00, new byte[] { mParam, act });
		return true;
	}
}
