/*
 * Extends the dimmer base for PowerFetDimmer outputs. programDimmers appends a DIMFET program
 * message after the base ramp and minimum-level messages. getBusProgramData answers DIMFET with a
 * header byte of per-dimmer curve and edge flags, followed by each dimmer's curve value.
 */
package be.jalrovan.doip.interfaces.interfacetypes.dimmer;

import be.jalrovan.doip.constants.EdgeTypes;
import be.jalrovan.doip.constants.ProgCommands;
import be.jalrovan.doip.devices.PowerFetDimmer;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.InterfaceInfo;

import java.lang.reflect.Type;

public abstract class FetDimmerInterfaceBase extends DimmerInterfaceBase {
    public FetDimmerInterfaceBase(short interfaceId, String interfaceName, BusAddress busAddress) {
        super(interfaceId, interfaceName, busAddress);
    }
    @Override
    public Type getDimmerOutputType() {
        return PowerFetDimmer.class;
    }

    @Override
    protected void programDimmers() {
        super.programDimmers();
        sendMessage((byte) 11, ProgCommands.DIMFET);
    }

    /**
     * Interpretation of information from interface concerning programmation sequence
     *
     * @param info: Functions of command to be executed
     */
    @Override
    public byte[] getBusProgramData(byte info, InterfaceInfo ai) {
        if (info == ProgCommands.DIMFET) {
            int dimCount = mDimmers.size();
            // The payload is ten bytes: code 4, the header, then two bytes per dimmer with the low
            // byte first. Four dimmers fill it exactly, and fewer leave trailing zeros. Dimmers
            // are looked up by keys 0 to count-1.
            byte[] programDate = new byte[10];
            programDate[0] = 4;
            programDate[1] = getFetHeaderByte(dimCount);
            int index = 2;
            for (byte i = 0; i < dimCount; i++) {
                short value = ((PowerFetDimmer) mDimmers.get(i)).getCurveValue();
                programDate[index] = (byte) (value & 0xFF);
                index++;
                programDate[index] = (byte) ((value >> 8) & 0xFF);
                index++;
            }
            return programDate;
        }
        return super.getBusProgramData(info, ai);

    }
    private byte getFetHeaderByte(int dimCount) {
        boolean[] dataAsBool = new boolean[8];
        int index = 0;
        // Walks the dimmers from the highest key down, so the first slots hold curve flags in
        // reverse key order and the edge flags follow at offset dimCount. For example, with two
        // dimmers where only key 1 has a curve and only key 0 has a trailing edge, the flags are
        // true, false, false, true, which packs to 0x90.
        for (byte i = (byte) (dimCount-1); i > -1; i--) {
            dataAsBool[index] = ((PowerFetDimmer)mDimmers.get(i)).getmCurveId() > 0; // > 0 == true
            dataAsBool[index + dimCount] = ((PowerFetDimmer) mDimmers.get(i)).getmEdgeType() == EdgeTypes.TRAILING_EDGE;
            index++;
        }
        return boolsToByte(dataAsBool);
    }

    /**
     * Packs the flags so array[0] lands in bit 7 and array[7] in bit 0.
     */
    private static byte boolsToByte(boolean[] array) {
        byte b = 0;
        for (int i = 0; i < 8; i++) {
            b <<= 1;
            if (array[i])
                b |= 1;
        }
        return b;
    }
}
