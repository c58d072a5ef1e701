/*
 * Pairs a device address with a single lock target byte, both held in public fields.
 */
package be.jalrovan.doip.queue;

import be.jalrovan.doip.devices.TTAddress;

public class TDSLockMessage {

	public TDSLockMessage(TTAddress adr, byte locktar) {
		mLockTarget = locktar;
		address = adr;
	}

	public byte mLockTarget;
	public TTAddress address;

}
