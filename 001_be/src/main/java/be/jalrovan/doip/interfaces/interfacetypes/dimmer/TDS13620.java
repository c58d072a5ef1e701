/*
 * DALI-type dimmer interface. Programming marks every dimmer invalid with function LEVEL and no
 * error, sends both ramp messages and 0x86, then sends DimmerSet so the base builds levels for all
 * dimmers. Error reports become per-dimmer error arrays, and command 0x04 resends every level.
 * DimmerSet replies update a single dimmer.
 */
package be.jalrovan.doip.interfaces.interfacetypes.dimmer;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.ProgCommands;
import be.jalrovan.doip.devices.dimmers.Dimmer;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.javahelperclasses.UByte;

/**
 * Member of interfaceToBusser Type Dali
 */
public class TDS13620 extends DimmerInterfaceBase {
	public TDS13620(String name, BusAddress ba) {
		// 0xF2 is 242. The base getMessageData checks for this style together with a first version
		// byte below 6, and in that case restarts group numbering for each dimmer.
		super((short) 0xF2, name, ba);
	}

	@Override
	public short getTDS() {
		return 13620;
	}

	/*
	 * Sequences sent after resume or interface ready for interfaces
	 */
	@Override
	protected boolean programInterfaceInternal(boolean startup) {
        // The base DimmerSet builder includes only dimmers that are invalid with function LEVEL,
        // so this reset makes the next DimmerSet cover all of them.
        for (Dimmer d : mDimmers.values()) {
            d.setInvalid(true);
            d.setError(null);
			d.Fnc = Dimmer.LEVEL;
        }
		sendMessage((byte) 0x0b, ProgCommands.DIMRMP1);	// T1 & T2 dimmerresponse
		sendMessage((byte) 0x0b, ProgCommands.DIMRMP2);	// T3 & T4 dimmerresponse
		sendMessage((byte) 0x86, (byte) 0x00);	// DALI interpreter no Iface ready message
		sendMessage(BusCommands.DimmerSet, (byte) 0x00);	// Dimmer set
		return true;
	}

	@Override
	public boolean processInput(TDSInputMessage m) {
		switch (m.command) {
			case BusCommands.ErrorReport:
				processDaliErrorReport(m);
				return true;
			case 0x04:
				updateDaliDimmers();
				return true;
			case BusCommands.DimmerSet:
				// A reply needs both a dimmer key and a state; short replies and unknown dimmers
				// are ignored.
				if (m.data.length >= 2) {
					Dimmer dim = mDimmers.get(m.data[0]);
					if (dim != null) {
						dim.SetState(UByte.ByteToShort(m.data[1]));
					}
				}
				return true;
			default:
				return super.processInput(m);
		}
	}

    /*
     * Internal managementprocesses
     * Processing an error report that comes along with an updaterequest by an interfacetype
     */
	private void processDaliErrorReport(TDSInputMessage m) {

		// 0xFF marks an interface-wide error: every dimmer gets {0x02, data[1]}, so a second byte
		// is required.
		if (m.data[0] == (byte) 0xFF) { // Interface error, | no UPDATE request
			if (m.data.length < 2) {
				TDSMain.cu.log.error("Wrong error report for DALI interface: " + name);
				return;
			}
			for (Dimmer d : mDimmers.values()) {
				d.setError(new byte[] {0x02, m.data[1]});
			}
		} else {
            int teller = 0;
            Byte dimteller = (byte) 0;
            try {

                // Records are read in dimmer key order 0, 1, 2 and so on. Any exception stops the
                // walk and is logged with the position, and dimmers already processed keep their
                // new errors.
                while (teller < m.data.length) {
                    Dimmer dim = mDimmers.get(dimteller);
                    teller = updateDimError(dim, m.data, teller);
                    dimteller++;
                }
            } catch (Exception ex) {
                TDSMain.cu.log.error("Wrong error report for DALI ballasts from interface: "+ name + " on position " + teller, ex);
            }
        }
	}
    /*
     * DALI-protocoltranslation of the error-bytearray
     */
	private int updateDimError(Dimmer dim, byte[] messageData, int pos) {
		int teller = pos;
		if (dim != null) {
			// A 0x00 record clears the error and uses one byte. Any other first byte is the record
			// length including itself: {0x00, 0x03, a, b} clears dimmer 0 and gives dimmer 1 the
			// three bytes 03 a b.
			if (messageData[teller] == (byte) 0x00) {
				dim.setError(null);
				teller += 1;
			} else {
                if (UByte.ByteToShort(messageData[teller]) <= (messageData.length - pos))
                {
                    byte[] errors = new byte[UByte.ByteToShort(messageData[teller])];
                    System.arraycopy(messageData, teller, errors, 0, UByte.ByteToShort(messageData[teller]));
                    dim.setError(errors);
                }
                teller += UByte.ByteToShort(messageData[teller]);
			}
		} else {
			// With no dimmer at this key, only one byte is skipped.
			teller += 1;
		}
		return teller;
	}
	
	private void updateDaliDimmers() {
		for (Dimmer d : mDimmers.values()) {
			d.setInvalid(true);
            d.setError(null);
            d.Fnc = Dimmer.LEVEL;
		}
		sendMessage(BusCommands.DimmerSet, (byte) 0x00);
	}
}
