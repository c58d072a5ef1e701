/*
 * Function set that adds an option byte to action and level. TTFncSet.CreateFncSet picks it for
 * certain function and action codes when there is no extra data, and activation passes the option
 * on to deviceDo.
 */
package be.jalrovan.doip.devices.functionset;

import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.javahelperclasses.UByte;

/**
 * Class to Do optional function sets on devices
 */
public class OptFncSet extends TTFncSet {

    public byte mOpt;

    public OptFncSet(TTDevice o, byte act, byte lvl, byte opt) {
        super(o, act, lvl);
        mOpt = opt;
    }

    @Override
    public boolean Activate(int command) {
        return mOutp.deviceDo(command, mAct, mLvl, mOpt);
    }

    @Override
    protected void addExtraDataToString(StringBuilder builder) {
        // The option is written unsigned in place of the base class's fixed "0;" placeholder.
        builder.append(UByte.ByteToShort(mOpt));
        builder.append(';');
        addProsoftAutoCreatedToNbtString(builder);
    }

    @Override
    public String getFunctionSetActionLogString() {
        return (mAct + ";" + mLvl + ";" + mOpt);
    }
}
