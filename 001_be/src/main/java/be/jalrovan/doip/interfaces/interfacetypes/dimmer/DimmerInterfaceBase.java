package be.jalrovan.doip.interfaces.interfacetypes.dimmer;

import be.jalrovan.Globals;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.ProgCommands;
import be.jalrovan.doip.devices.dimmers.Dimmer;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.interfaces.InterfaceInfo;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.javahelperclasses.UByte;

import java.lang.reflect.Type;
import java.util.Iterator;

/**
 * Shared programming and dimmer-set encoding for all dimmer interfaces. Subclasses mostly differ
 * in style number and extra program messages.
 */
public class DimmerInterfaceBase extends Interface {

	DimmerInterfaceBase(short interfaceStyle, String interfaceName, BusAddress ba) {
		super(interfaceStyle, interfaceName, ba);
	}
	
	public Type getDimmerOutputType() {
		return Dimmer.class;
	}

	/**
	 * Assign dimmer response curves
	 */
	protected void programDimmers() {
		// Marks every dimmer pending first, so the next 0x14 dimmer set resends every level.
		restartDimmersAtStartup();
		sendMessage(BusCommands.Programm, ProgCommands.DIMRMP1);	// T1 & T2 dimmerresponse
		sendMessage(BusCommands.Programm, ProgCommands.DIMRMP2);
		sendMessage(BusCommands.Programm, ProgCommands.DIMMINMAX);	// Minimum dimmerlevel
	}

    /*
     * Reset dimmingactions processed by interface upon resumption of communication
     */
	protected void restartDimmersAtStartup() {
		// Invalid means "level still to be sent". getMessageDataDimmerSet only encodes dimmers
		// that are invalid and set to LEVEL.
		for (Dimmer d : mDimmers.values()) {
			d.setInvalid(true);
			d.setError(null);
			d.Fnc = Dimmer.LEVEL;
		}
	}
	
	/**
	 * programmation sequence
	 * @param startup true if go version is needed
	 */
	@Override
	protected boolean programInterfaceInternal(boolean startup) {
		programDimmers();
		sendMessage(BusCommands.DimmerSet, (byte) 0x00);
		return true;
	}

    /*
     * Process messages belonging to interface
     */
	@Override
	public boolean processInput(TDSInputMessage m) {
		switch (m.command) {
			case BusCommands.DimmerSet:
				if (m.data.length >= 2 && mDimmers.get(m.data[0]) != null)
					mDimmers.get(m.data[0]).SetState(UByte.ByteToShort(m.data[1]));
				return true;
			default:
				return super.processInput(m);
		}
	}

	/*
	 * Interpretation of information from interfacetypes concerning programmationsequence
	 * @param command: Command number
	 * @param info: functions of commando to be executed
	 * @see be.jalrovan.doip.interfaces.Interface#getMessageData(byte, byte)
	 */
	@Override
	public byte[] getMessageData(byte command, byte info) {
		InterfaceInfo ai = TDSMain.cu.busses[busadr.bus].getInterfaceInfo(UByte.ByteToShort(busadr.address));
		if (command == BusCommands.DimManual) 
			return getMessageDataManualDim(info);
		else if (command == BusCommands.DimmerSet)
			return getMessageDataDimmerSet(UByte.ByteToShort(ai.versions[0]) < 6 && style == 242);
		else return super.getMessageData(command, info);
	}

    /*
     * Manually dimming a single dimming output
     */
	private byte[] getMessageDataManualDim(byte info) {
		Dimmer d = mDimmers.get(info);
		d.setInvalid(false);
		byte[] dataBuffer = null;
		if (info < 16) { // 1 databyte
			dataBuffer = new byte[1];
			dataBuffer[0] = (byte) (info | d.Fnc);
		} else { // 2 databytes
			dataBuffer = new byte[2];
			dataBuffer[0] = d.Fnc;
			dataBuffer[1] = info;

		}
		return dataBuffer;
	}

    /*
     * (Multiple) dimmingmessages sent to dimming interfaces
     */
	private byte[] getMessageDataDimmerSet(boolean DaliOldVersion) {
		// Worst case is three bytes per dimmer: a group byte plus two data bytes.
		byte[] temp = new byte[mDimmers.size()*3];
		int teller = 0;
		// Starting at group 0 means dimmers 0 to 7 need no group byte, except on old DALI.
		int groupNumber = 0;
		for (final Iterator iterator = mDimmers.keySet().iterator(); iterator.hasNext();) {
			Byte b = (Byte) iterator.next();
			Dimmer d = mDimmers.get(b);
			//Filter already executed dimactions
			if (d.getInvalid() && d.Fnc==Dimmer.LEVEL) {
				//Old DALI versions restart the group counter for every dimmer
				if (DaliOldVersion) groupNumber = 0;
				/*
				* Insert a group byte when the dimmer group (8 dimmers each) changes
				*/
				if (b / 8 != groupNumber) {
					groupNumber = b / 8;
					// Group byte: low nibble of the group goes in the high nibble, bit 3 is set,
					// and group bits 4 to 6 go in the low bits. Dimmer 19 gives group 2, which
					// gives 0x28.
					temp[teller] = (byte) ((byte) ((groupNumber & 0x0F) << 4) | 0x08 | (byte) ((groupNumber & 0x70) >> 4));
					teller += 1;
				}
				/*
				* Conversion dim commands to bytes
				* All dim commands contain the fadetime
				*/
				temp[teller] = (byte) ((byte) (b % 8) | (byte) ((d.LastFade & 0x0F) << 4));
				temp[teller + 1] = d.GetTdsTargetLvl();
				// Cleared so the same level is not sent again on the next dimmer set.
				d.setInvalid(false);
				teller += 2;
			}
		}
		byte[] dataBuffer = new byte[teller];
		System.arraycopy(temp, 0, dataBuffer, 0, teller);
		// With no dimmers at all, two zero bytes are sent instead of an empty message. With
		// dimmers but nothing pending, the result is empty.
		if (dataBuffer.length==0 && mDimmers.size()==0) return new byte[2];
		else return dataBuffer;

	}

	/*
	 * Interpretation of information from interfacetypes concerning programmationsequence
	 * @param info: functions of commando to be executed
	 * @see be.jalrovan.doip.interfaces.Interface#getBusProgramData(byte, InterfaceInfo)
	 */
	@Override
	protected byte[] getBusProgramData(byte info, InterfaceInfo ai) {
		switch (info) {
			case ProgCommands.DIMRMP1:
				return programDataDimmerRampSpeeds(1);
			case ProgCommands.DIMRMP2:
				return programDataDimmerRampSpeeds(2);
			case ProgCommands.DIMMINMAX:	
				// Header 0x03, eight minimum levels that default to 0, then eight 0xFF bytes. Only
				// dimmers 0 to 7 are filled in.
				byte[] databfr = { (byte) 0x03, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
				for (byte i = 0; i < 8; i++) {
					Dimmer d = mDimmers.get(i);
					if (d != null) {
						databfr[i + 1] = d.mMinimumDimLevel;
					}
				}
				return databfr;
			default:
				return super.getBusProgramData(info, ai);
		}
	}

    /*
     * Programming dimrampspeeds, split over two messages
     */
	private byte[] programDataDimmerRampSpeeds(int part) {
		// Ramp table entries are two bytes each, high byte first. Part 1 sends byte positions 0 to
		// 16 and part 2 sends 17 to 33, so 17 entries in all. Part 2, i=0 is position 17, the low
		// byte of entry 8.
		byte[] dataBuffer = new byte[18];
		dataBuffer[0] = (byte) part;
		int dimRampBaseindex = 0;
		if (part == 2)
		{
			dimRampBaseindex = 17;
		}
        for (int i=0; i< 17; i++) {
            if (((i + dimRampBaseindex) % 2) == 0)
            {
                dataBuffer[i + 1] = (byte) (Globals.RAMP_SPEEDS_255_STEPS[(i + dimRampBaseindex) / 2] >> 8);
            }
            else
            {
                dataBuffer[i + 1] = (byte) (Globals.RAMP_SPEEDS_255_STEPS[(i + dimRampBaseindex) / 2] & 255);
            }
        }
		return dataBuffer;
	}

}
