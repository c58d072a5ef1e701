package be.jalrovan.doip.interfaces.interfacetypes.relay;

import be.jalrovan.doip.constants.ProgCommands;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.Interface;

/**
 * Base class for all Relay interfaces types TDS13504, TDS13510,
 * TDS13511, TDS13512
 */
public class RelayInterfaceBase extends Interface {

	RelayInterfaceBase(short istyle, String iname, BusAddress ba) {
		super(istyle, iname, ba);
	}

	/**
	 * Both relay configuration commands are sent on every programming pass, at startup or not, and
	 * the method always reports success.
	 */
	@Override
    protected boolean programInterfaceInternal(boolean startup) {
		// send the relay configuration commands
		sendMessage((byte) 0x0B, ProgCommands.RELAY);
		sendMessage((byte) 0x10, (byte) 0x00);
		
        return true;
    }
}
