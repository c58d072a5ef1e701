/*
 * Function set that carries extra raw data bytes besides action, level and option;
 * TTFncSet.CreateFncSet builds one whenever the settings line has tokens after the reserved field.
 * Activating passes all of these to the device's deviceDo.
 */
package be.jalrovan.doip.devices.functionset;

import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.javahelperclasses.UByte;

public class ExtFncSet extends OptFncSet {

    public byte[] mData;

    public ExtFncSet(TTDevice o, byte act, byte lvl, byte opt, byte[] data) {
        super(o, act, lvl, opt);
        mData = data;
    }

    @Override
    public boolean Activate(int command) {
        return mOutp.deviceDo(command, mAct, mLvl, mOpt, mData);
    }

    @Override
    public byte GetCondition() {
        // The condition is the first data byte; a null or empty array falls back to the inherited
        // value, which TTFncSet gives as 0.
        if (mData != null && mData.length > 0) {
            return mData[0];
        } else {
            return super.GetCondition();
        }
    }

    @Override
    protected void addExtraDataToString(StringBuilder builder) {
        // Writes the option and auto-created flag first, then each data byte unsigned with ';'.
        super.addExtraDataToString(builder);
        for (int i = 0; mData != null && i < mData.length; i++) {
            builder.append(UByte.ByteToShort(mData[i]));
            builder.append(';');
        }
    }

    @Override
    public String getFunctionSetActionLogString() {
        StringBuilder builder = new StringBuilder();

        builder.append(mAct);
        builder.append(";");

        builder.append(mLvl);
        builder.append(";");

        builder.append(mOpt);
        builder.append(";");

        if (mData != null) {
            // Log values are signed, so a data byte 0xFF is logged as -1 here but written as 255
            // in the nbt line.
            for (byte data : mData) {
                builder.append(data);
                builder.append(";");
            }
        }

        return builder.toString();
    }
}
