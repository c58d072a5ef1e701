package be.jalrovan.doip.interfaces.interfacetypes.input;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.Button;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.Interface;

import java.util.Enumeration;

class InputInterfaceBase extends Interface {

    InputInterfaceBase(short style, String name, BusAddress busAddress) {
        super(style, name, busAddress);
    }

    /**
     * This function returns a bitmap with one bit per button channel, set
     * according to getButtonStatusBit for the given program command
     *
     * @param programCmd can be either 1 (bistable mode information)
     *                   or 4 (channel inversion information)
     * @return a short with a bit set to 1 at the position of each matching channel
     */
    short getProgramBytes(byte programCmd) {
        short prgWord = 0; // default mode of all the channels = PULSE, bit= 0
        Enumeration en = mButtons.keys();
        while (en.hasMoreElements()) {
            Byte indexButton = (Byte) en.nextElement();

            Button but = (Button) mButtons.get(indexButton);
            short statusBit = getButtonStatusBit(but, programCmd);

            // Each button sets its bit at its key index, so keys must lie in 0..15 to fit the
            // short. For example, bistable buttons at 0 and 3 with command 1 give 0b1001, which is
            // 9.
            prgWord |= (statusBit << indexButton);// change bit at index of button
        }
        return prgWord;
    }

    private short getButtonStatusBit(Button but, byte programCmd) {
        if (but != null){
            if (programCmd == 1) {
                if(but.mBistable){
                    return 1;//toggle click detected
                }
            } else if (programCmd == 4) {
                if(but.mInverted){
                    return 1;//inverted channel detected
                }
            } else {
                // Any other program command logs a warning and contributes no bits.
                TDSMain.cu.log.warn("InputInterfaceProgramBytes - wrong init!");
            }
        }
        return 0; // default value for PULSE
    }

    // search using the key status command
    @Override
    public byte[] getSearchMessage() {
        // Searching uses command 12, the key status command.
        return getSearchMessage((byte) 12);
    }


}
