/*
 * Represents a CLC on another central unit. It keeps target, state and error as received in 4-byte
 * Ethernet state messages and reports them in Ethernet, backup and CCT formats, notifying parents
 * when target or state change.
 */
package be.jalrovan.doip.devices.clc;

import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.functionset.TTFncSet;

public class ClcProxy extends TTDevice {

	static final short NOT_SET = -1;

	public static final int CLC_STATE_MESSAGE_BYTE_COUNT = 4;

	/**
	 * Holds NOT_SET until the first state message arrives.
	 */
	protected short target = NOT_SET;

	public ClcProxy(String mName, byte mCentrale, short mNummer) {
		super(mName, new TTAddress(mCentrale, TTDevs.CLC, mNummer));
	}

	@Override
	public boolean isState(TTFncSet fs, boolean sync) {
		if (fs.mAct == Actions.MOTION_DETECTOR_CLC_SET_TARGET) {
			return fs.mLvl == target;
		} else if (fs.mAct == Actions.MOTION_DETECTOR_MOTION_DETECTED) {
			return true;
		} else if (fs.mAct == Actions.MOTION_DETECTOR_ON_OFF) {
			// For on/off, state 0 matches level 0; otherwise the result is true whenever the state
			// is nonzero, whatever the level.
			if (getState() == 0 && fs.mLvl == 0) {
				return true;
			} else {
				return getState() != 0;
			}
		} else {
			return super.isState(fs, sync);
		}
	}

	@Override
	public byte[] getBackupBytes() {
		// Two bytes: error, then state.
		return createStateMessage(2);
	}

	@Override
	public byte[] getEthernetReport() {
		byte[] mess = new byte[ClcProxy.CLC_STATE_MESSAGE_BYTE_COUNT];
		// Target is sent big-endian, followed by state and error.
		mess[0] = (byte) ((target & 0xFF00) >> 8);
		mess[1] = (byte) (target & 0xFF);
		mess[2] = getState();
		mess[3] = getError();
		return mess;
	}

	private byte[] createStateMessage(int size) {
		byte[] stateMessage = new byte[size];

		stateMessage[0] = getError();
		stateMessage[1] = getState();

		return stateMessage;
	}

	@Override
	public int procesEthernetMessage(byte[] message, int messageReadIndex, byte oudVoorTijd) {
		short tempDoel = target;
		byte tempStatus = getState();

		// Big-endian target, e.g. bytes 0x01 0x2C give 300; the returned index moves on by 4
		// bytes.
		target = (short) ((message[messageReadIndex] << 8 & 0xFF00) | (message[messageReadIndex + 1] & 0xFF));
		setState(message[messageReadIndex + 2]);
		setError(message[messageReadIndex + 3]);

		messageReadIndex += ClcProxy.CLC_STATE_MESSAGE_BYTE_COUNT;

		// A change in error alone does not notify parents.
		if ((tempDoel != target) || (tempStatus != getState())) {
			updateParents((short) 128);
		}

		return messageReadIndex;
	}

	public short getTarget() {
		return target;
	}

	@Override
	public byte[] getCCTOutputReport(byte mChannel) {
		byte[] mess = new byte[9];
		mess[0] = 16;
		mess[1] = adr.centrale;
		mess[2] = adr.function;
		mess[3] = (byte) ((adr.number & 0xFF00) >> 8);
		mess[4] = (byte) (adr.number & 0xFF);
		mess[5] = getError();
		mess[6] = getState();
		// No motion mode is known for a remote CLC, so the mode byte is 0 and only the target's
		// low byte is sent.
		mess[7] = 0;
		mess[8] = (byte) getTarget();
		return mess;
	}
}
