/*
 * Drives a buzzer device: on and off either forward the whole command to the central unit named in
 * its address or, when that unit is this CPU, send message 0x0a with the requested level, or 0 to
 * silence it. isState always reports true, and setError ignores error code 3 and repeats of the
 * current code.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.TTFncSet;

public class TPBuzzer extends TTDevice {

    public TPBuzzer(byte cf, String templname, short TPid) {
        super(templname, new TTAddress(cf, TTDevs.TPBEEP, TPid));
        setError((byte) 0);
        // The buzzer starts in state 255, unlike TLM, which starts at 0.
        setState((byte) 255);
    }

    @Override
    protected boolean deviceOn(int cmd, byte act,
                               byte lvl, byte opt, byte[] data) {
        // A buzzer owned by another central unit is handled there; this call returns true without
        // checking what that unit did.
        if (adr.centrale != TDSMain.cu.getCpu()) {
            TDSMain.cu.getCentralUnit(adr.centrale).Do(adr,
                    cmd,
                    act,
                    lvl,
                    opt,
                    data);
            return true;
        }

        // sound the buzzer with the given level
        sendMessage((byte) 0x0a, lvl);
        return true;
    }

    public boolean deviceOff(int cmd, byte act,
                             byte lvl, byte opt, byte[] data) {
        if (adr.centrale != TDSMain.cu.getCpu()) {
            TDSMain.cu.getCentralUnit(adr.centrale).Do(adr,
                    cmd,
                    act,
                    lvl,
                    opt,
                    data);
            return true;
        }

        // silence the buzzer
        sendMessage((byte) 0x0a, (byte) 0);
        return true;
    }

    public boolean isState(TTFncSet fs, boolean FromButton) {
        return true;
    }

    public void setError(byte err) {
        // ignore error code 3
        if (getError() != err && err != 0x03) {
            super.setError(err);
        }
    }
}
