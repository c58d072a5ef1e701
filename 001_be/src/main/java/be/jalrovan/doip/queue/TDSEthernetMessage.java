/*
 * Holds one command for a device address and turns it into a byte frame on request: seven bytes
 * without a payload, otherwise a nine-byte header carrying a length byte, followed by the payload.
 */
package be.jalrovan.doip.queue;

import be.jalrovan.doip.devices.TTAddress;

public class TDSEthernetMessage {

	public TDSEthernetMessage(TTAddress adr, int command, byte action, byte level, byte option, byte[] data) {
		// Only the low eight bits of command are kept.
		this.command = (byte) command;
		address = adr;
		this.action = action;
		this.level = level;
		this.option = option;
		this.data = data;
	}

	public byte[] getMessageData() {
		byte[] bDataMessage;

		if (data == null) {
			bDataMessage = new byte[7];
			bDataMessage[0] = address.function;
			// High byte then low byte of the address number, so 0x1234 gives 0x12, 0x34.
			bDataMessage[1] = (byte) ((address.number & 0xFF00) >> 8);
			bDataMessage[2] = (byte) (address.number & 0x00FF);
			bDataMessage[3] = command;
			bDataMessage[4] = action;
			bDataMessage[5] = level;
			bDataMessage[6] = option;
		} else {
			bDataMessage = new byte[9 + data.length];
			bDataMessage[0] = address.function;
			bDataMessage[1] = (byte) ((address.number & 0xFF00) >> 8);
			bDataMessage[2] = (byte) (address.number & 0x00FF);
			bDataMessage[3] = 10;
			// Whole frame length including the header; 3 payload bytes give 12.
			bDataMessage[4] = (byte) (9 + data.length);
			bDataMessage[5] = command;
			bDataMessage[6] = action;
			bDataMessage[7] = level;
			bDataMessage[8] = option;
			System.arraycopy(data, 0, bDataMessage, 9, data.length);
		}

		return bDataMessage;
	}

	private byte command;
	private TTAddress address;
	private byte action;
	private byte level;
	private byte option;
	private byte[] data;

}
