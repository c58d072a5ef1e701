package be.jalrovan.doip.interfaces.interfacetypes.input;

import be.jalrovan.doip.interfaces.BusAddress;

public class TDS12134 extends InputInterfaceBase {

    public TDS12134(String name, BusAddress busAddress) {
        super((short) 220, name, busAddress);
    }

    /**
     * Program the interface modes to the bus
     *
     * @param Startup When true only the interface programming is requested
     */
    @Override
    protected boolean programInterfaceInternal(boolean Startup) {
        // Startup sends only command 5. Bus programming sends 11/1 and 11/4, then 12.
        if (Startup) {// Interface Programming
            sendMessage((byte) 5, (byte) 0);
        } else {// Bus Programming
            sendMessage((byte) 11, (byte) 1);
            sendMessage((byte) 11, (byte) 4);
            sendMessage((byte) 12, (byte) 0);
        }
        return true;
    }

    @Override
    public short getTDS() {
        return 12134;
    }

}
