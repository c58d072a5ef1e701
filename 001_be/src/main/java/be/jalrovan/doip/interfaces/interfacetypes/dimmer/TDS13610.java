/*
 * Dimmer interface whose programming sends 0x0b with 0x0a first, then the shared ramp and
 * minimum-level messages from programDimmers. It ends with 0x14 instead of running the base
 * sequence.
 */
package be.jalrovan.doip.interfaces.interfacetypes.dimmer;

import be.jalrovan.doip.interfaces.BusAddress;

public class TDS13610 extends DimmerInterfaceBase {

    public TDS13610(String name, BusAddress ba) {
        super((short) 0xFA, name, ba);
    }

    @Override
    public short getTDS() {
        return 13610;
    }

    /*
     * Programmation sequences
     */
    @Override
    protected boolean programInterfaceInternal(boolean startup) {
        sendMessage((byte) 0x0b, (byte) 0x0a);

        programDimmers();
        sendMessage((byte) 0x14, (byte) 0x00);
        return true;
    }
}
