package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.functionset.TTFncSet;

public class GlobalMood extends GMD { // TODO: IMPORTANT: EVALUATE IF THIS
										// WORKS. GOOD TESTCASE DOES NO

	public GlobalMood(String dname, short dnbr, byte cen) {
		super(dname, dnbr, cen);
	}

	@Override
	public boolean addFncSet(TTFncSet fs) { // TODO: Check if this might go oke.
		if ((fs.mOutp.adr.function == 1 || fs.mOutp.adr.function == 2))
			if (fs.mOutp.adr.centrale != TDSMain.cu.getCpu())
				return false; // Relative local address from CPU1 might not be processed !! (at least not by the CPU2 mood device)
			else 
				try {
					GMD gm = (GMD)TDSMain.cu.getDevice(new TTAddress(TDSMain.cu.getCpu(), adr.function, (short)(adr.number + 1000))); // Find the global mod of that mood.
					gm.addFncSet(fs);
					fs.mOutp.addParent(gm);
					// TODO: Als de gm dan nog faalt. dan is dit op geen vijf! ==> Waarschijnlijk is dit wel ok omdat zo eerst die met die functies zullen geladen worden.
					return false;
				} catch (Exception ex) {
					// Not yet created ==> Just add it
				}
		
		mActions.add(fs);
		return true;
	}

	@Override
	public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
		byte tempstate = getState();
		boolean result = false;
		switch (command) { //TODO: Test case : global moods that are weird on CPU2, but are properly handled with their source on CPU1, then used on both.
		case 0: // Off
		case 6: // Pulse Off
		case 8: // Panic Off
			result = deviceOff(command, action, level, option, data);
			break;
		case 1: // toggle
		case 2: // Toggle OFF
			result = deviceToggle(action, level, option, data);
			break;
		case 3: // Any not listened too!
		case 9:
			return false;
		case 5: // On
		case 7: // Pulse ON
		case 255: // Panic On
			if (level == 0)
				result = deviceOff(0, action, level, option, data);
			else
				result = deviceOn(command, action, level, option, data);
			break;
		default:
			TDSMain.cu.log.error("Device " + getName() + "Wrong command: "
					+ command);
			return false;
		}
		if (tempstate != getState())
			updateParents((short) 1);
		return result;
	}
	
	//Contains handler stuff, so when the GMD is not on this CPU it should not pass it to the handler.
	//So simply override.
	@Override
	protected void updateCentralUnits() {
		//do nothing ==> Global mood should only execute end functions of that mood when it's found on the local cpu.
		// OTHERWISE the end functions of the other CPU would be executed on this one ==> oeps ;-) 
	}
}
