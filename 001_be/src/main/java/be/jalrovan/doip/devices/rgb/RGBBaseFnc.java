/*
 * Abstract base for RGB devices: the constructor builds the device address from the central unit,
 * the RGB device type and the device number, and clears the error code, while subclasses supply
 * the function-set binding, the command handling and the step and colour-cycling operations.
 */
package be.jalrovan.doip.devices.rgb;

import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.functionset.TTFncSet;

public abstract class RGBBaseFnc extends TTDevice {

    /**
     * Sixteen fade durations in seconds, ascending from half a second to one hour, available to
     * subclasses.
     */
    protected double[] fadeToSeconds = {0.5, 1.0, 2.0,3.0,4.0,7.0,
    		10.0,15.0,30.0,60.0,120.0,300.0,600.0,900.0,1800.0,3600.0};

    public RGBBaseFnc(String dname, short dnbr,byte cen) {
        super(dname, new TTAddress(cen,TTDevs.RGB, dnbr));
        // Every RGB device starts with error code 0; subclasses may overwrite it later from their
        // output's error.
        setError((byte)0);
    }

    @Override
    public abstract boolean addFncSet(TTFncSet fs, char type);

    @Override
    public abstract boolean deviceDo(int command, byte action, byte level,
                                     byte option, byte[] data);

    @Override
    protected abstract boolean deviceOn(int command, byte action, byte level,
                                        byte option, byte[] data);

    @Override
    public abstract boolean deviceOff(int command, byte action, byte level,
                                      byte option, byte[] data);

    @Override
    protected abstract boolean deviceToggle(byte action, byte level, byte option,
                                            byte[] data);

    public abstract void DimStepDown();

    public abstract void DimToggle();

    public abstract void NextColor();

    public abstract void PrevColor();

    public abstract void DimStepUp();
}
