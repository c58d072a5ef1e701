/*
 * Drives a temperature display that steps through its sensors. Action 0x35 moves to the next
 * sensor, refreshes and starts a timeout; when it ends, HandleEndOfTimeout returns to the first
 * device and switches the display off. UpdateLCD asks for two display reports, 0x1C and 0x14, and
 * getMessageData answers them with GetDisplayReport for the active device. Alarms are ignored.
 */
package be.jalrovan.doip.devices.displays;

import be.jalrovan.doip.devices.Message;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.queue.BusCommands;

public class TempDisplay extends DisplayBase {
	public TempDisplay(byte cen, String dname, short dnbr) {
		super(dname, new TTAddress(cen, (byte) 0x1E, dnbr));
		setError((byte) 0);
	}

	public void initialize(boolean starting) {
		DisplayOnOff(true);
		setActiveDevice(getFirstActDev());
		UpdateAll(true, false);
	}

	protected TTDevice getNextActDev(TTDevice currentDev) {
		// The current device is not used: the first sensor comes back every time, or null when
		// there are no sensors.
		if ((mSensList != null) && (mSensList.size() > 0)) {
			return (TTDevice) mSensList.get(0);
		}

		return null;
	}

	public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
		switch (action) {
		case (byte) 0x35:
			// Temperatuur set Handler

			TTDevice nextSens = GetNextSensor(mActDev);

			setActiveDevice(nextSens);
			UpdateAll(true, false);
			StartTimeOut(false);
			return true;
		}

		return super.deviceDo(command, action, level, option, data);
	}

	protected void UpdateLCD(boolean beep) {
		if (mActDev != null) {
			sendMessage(BusCommands.DispReport, (byte) 0x1C, true); // LCD MSG1
			sendMessage(BusCommands.DispReport, (byte) 0x14, true); // LCD MSG2
		}
	}

	public byte[] getMessageData(byte cmd, byte info) {
		// Temperatuurscherm: functies 28 en 20 *********
		if ((cmd == BusCommands.DispReport) && ((info == 0x1C) || (info == 0x14))) {
			return GetDisplayReport(mActDev, info);
		}

		return super.getMessageData(cmd, info);
	}

	/**
	 * Remote key 0x25 triggers action 0x7D.
	 */
	public boolean HandleRemote(int ActSw) {
		switch (ActSw) {
		case 0x00000025:
			// Action 0x7D has no case in deviceDo here, so the inherited handler processes it.
			deviceDo(0xFF, (byte) 0x7D, (byte) 0x00, (byte) 0x00, null);
			return true;
		}

		return false;
	}

	protected void HandleEndOfTimeout() {
		// Terug terug naar start !
		setActiveDevice(getFirstActDev());
		UpdateAll(true, false);
		DisplayOnOff(false);
	}

	protected TTDevice GetFirstAlarm() {
		return null;
	}

	public void addAlarm(Message dev) {
		// Methoden hier nie gebruiken!
	}

	public void removeAlarm(Message dev) {
		// Methoden hier nie gebruiken!
	}
}
