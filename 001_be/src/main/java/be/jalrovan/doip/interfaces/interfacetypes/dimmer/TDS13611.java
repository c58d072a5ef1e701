/*
 * Dimmer interface with relays. Programming sends 0x0b with 0x0a, then the shared dimmer messages,
 * 0x14 and 0x10. The 0x0a request is answered with one byte of relay-to-dimmer coupling flags.
 */
package be.jalrovan.doip.interfaces.interfacetypes.dimmer;

import be.jalrovan.doip.devices.Relay;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.InterfaceInfo;
import be.jalrovan.javahelperclasses.UByte;

public class TDS13611 extends DimmerInterfaceBase {
    public TDS13611(String name, BusAddress ba) {
        super((short) 0x0103, name, ba);
    }

    @Override
    public short getTDS() {
        return 13611;
    }

    /**
     * Programmation sequences
     */
    @Override
    protected boolean programInterfaceInternal(boolean startup) {
        sendMessage((byte) 0x0b, (byte) 0x0a);

        programDimmers();
        sendMessage((byte) 0x14, (byte) 0x00);

        sendMessage((byte) 0x10, (byte) 0x00);
        return true;
    }

    /**
     * Interpretation of information from interface concerning programmation sequence
     *
     * @param info: Functions of command to be executed
     */
    @Override
    protected byte[] getBusProgramData(byte info, InterfaceInfo ai) {
        // The 0x0a sent first in programInterfaceInternal equals 10, so it is answered here; other
        // codes fall back to the dimmer base.
        if (info == 10) {
            byte[] databfr = new byte[2];
            databfr[0] = info;
            databfr[1] = getRelayDimmerCoupling();
            return databfr;
        } else {
            return super.getBusProgramData(info, ai);
        }
    }

    private byte getRelayDimmerCoupling() {
        int index = 0;
        boolean[] boolArray = new boolean[8];
        // Relays are looked up by keys 0 to size-1, and each coupling flag fills the next slot
        // before UByte.boolsToByte packs them.
        for (byte i = 0; i < mRelais.values().size(); i++) {
                boolArray[index] = ((Relay) mRelais.get(i)).getIsCoupledToDimmer();
                index++;
        }
        return UByte.boolsToByte(boolArray, false);
    }
}
