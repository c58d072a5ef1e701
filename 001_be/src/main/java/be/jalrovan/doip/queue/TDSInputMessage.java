package be.jalrovan.doip.queue;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.GuiDev;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.javahelperclasses.UByte;

/**
 * Represents an incoming message of the tds
 *
 */
public class TDSInputMessage {

	public BusAddress busaddress;
	public GuiDev device;
	public byte command;
	public byte group;

	public byte[] data;

	/**
	 * Constructs a TDSInputMessage object. Parses both the body and the header of the input bytes
	 *
	 * @param busnbr bus number
	 * @param msg    raw message bytes
	 * @param cnt    number of valid bytes in msg
	 */
	public TDSInputMessage(byte busnbr, byte[] msg, int cnt) {
		busaddress = new BusAddress(busnbr, msg[1], TDSMain.cu.getCpu());

		if ((UByte.ByteToShort(msg[2]) & 31) == 31) // check for block command
		{
			// A message that is too short is only logged, and command, group and data keep their
			// defaults, so data stays null.
			if (cnt < 6) {
				TDSMain.cu.log.warn("receiver invalid bus command count = " + cnt);
			} else {
				command = msg[3];
				group = 0;
				data = new byte[cnt - 6];
				for (int i = 6; i < cnt; i++) {
					data[i - 6] = msg[i];
				}
			}
		} else // normal command
		{
			if (cnt < 4) {
				TDSMain.cu.log.warn("receiver invalid bus command count = " + cnt);
			} else {
				command = (byte) (msg[2] & 31);
				//If bit 7 is set, keep the two upper bits of the group.
				if ((UByte.ByteToShort(msg[3]) & 128) == 128) {
					// e.g. 0xC5 gives group 0xC0, while 0x4D (bit 7 clear) gives 0x48.
					group = (byte) (UByte.ByteToShort(msg[3]) & 192);
				} else {
					group = (byte) (UByte.ByteToShort(msg[3]) & 120);
				}

				data = new byte[cnt - 4];
				for (int i = 4; i < cnt; i++) {
					data[i - 4] = msg[i];
				}
			}
		}
	}

	/**
	 * Constructs a TDSInputMessage object receiving all necessary data in the constructor.
	 *
	 * @param b        BusAddress of the object
	 * @param cmd 	Command of the message
	 * @param d 	Data of the message
	 *
	 */
	public TDSInputMessage(BusAddress b, byte cmd, byte d[]) {
		busaddress = b;
		command = cmd;
		data = d;
	}

	/**
	 * @return String containing address, command, group and data, or an empty string when debug is off
	 */
	public String GetDebugString() {
		if (!TDSMain.cu.DEBUG) {
			return "";
		}

		String mess = "Addres = " + busaddress.GetLogString();
		mess += ", Command = " + command;
		mess += ", Group = " + group;
		mess += ", data = ";
		for (int i = 0; data != null && i < data.length; i++) {
			mess += data[i] + ", ";
		}
		return mess;
	}

}
