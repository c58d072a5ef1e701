package be.jalrovan.doip.devices.functionset;

import be.jalrovan.TDSMain;
import be.jalrovan.TTBufferedWriter;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.exceptions.FunctionSetParseException;
import be.jalrovan.doip.exceptions.ValueErrorException;
import be.jalrovan.javahelperclasses.UByte;

import java.io.IOException;
import java.util.StringTokenizer;

public class TTFncSet {
    /**
     * The header of the device function set
     */
    public TTDevice mOutp;

    /**
     * The function set to execute
     */
    public byte mAct, mLvl;

    /**
     * The Runtime ID, last used to execute this FunctionSet.
     */
    public int lastUsedCommand;

    public TTFncSet(TTDevice o, byte act, byte lvl) {
        mOutp = o;
        mAct = act;
        mLvl = lvl;
    }

    public boolean Activate(int command) {
        this.lastUsedCommand = command;
        if (mOutp != null) {
            return mOutp.deviceDo(command, mAct, mLvl);
        }
        return false;
    }

    /**
     * Activates the FunctionSet from the GUI. GUIs are not updated during the execution of the FunctionSet,
     * but only notified afterwards.
     * This is also a nice utility method because it takes care of notifying the GUIs afterwards.
     *
     * @param command the RuntimeID
     * @return the result
     */
    public boolean ActivateFromGUI(int command) {
        this.lastUsedCommand = command;
        // GUI updates are switched off during the action. If none happened, the GUIs are updated
        // once afterwards.
        if (mOutp != null) {
            //Tell the device actions not to update GUIs yet
            mOutp.setGuisUpdated(false);

            //Trigger actions
            boolean retval = Activate(command);

            //Notify GUIs
            if (!mOutp.areGuisUpdated()) {
                mOutp.updateGUIs();
            }

            return retval;
        }

        return false;
    }

    public byte GetCondition() {
        return 0;
    }

    /**
     * Factory method to create the correct FunctionSet from the settings
     */
    public static TTFncSet CreateFncSet(StringTokenizer toktok) throws FunctionSetParseException {
        byte fnc, cen, act, lvl, opt;
        short ld;
        byte[] data;

        // Token order: fnc, cen, ld, act, lvl, opt, one reserved token, then optional data bytes.
        // Fewer than seven tokens or a non-numeric token throws. Values are cast, so 200 becomes
        // -56.
        fnc = (byte) Integer.parseInt(toktok.nextToken());
        cen = (byte) Integer.parseInt(toktok.nextToken());
        ld = (short) Integer.parseInt(toktok.nextToken());
        act = (byte) Integer.parseInt(toktok.nextToken());
        lvl = (byte) Integer.parseInt(toktok.nextToken());
        opt = (byte) Integer.parseInt(toktok.nextToken());
        toktok.nextToken(); //reserved
        data = null;
        if (toktok.countTokens() > 0) {
            int temp = toktok.countTokens();
            data = new byte[temp];
            for (int i = 0; i < temp; i++) data[i] = (byte) Integer.parseInt(toktok.nextToken());
        }

        //here now create the correct functionset
        TTFncSet fs;
        TTDevice actdev = TDSMain.cu.GetCreateDevice(cen, fnc, ld);

        // Any data produces an ExtFncSet whatever the type. The option is kept only for the listed
        // type/action pairs; otherwise it is dropped.
        if (data != null) {
            fs = new ExtFncSet(actdev, act, lvl, opt, data);
        } else if ((fnc == 2) || (fnc == 13) || ((fnc == 20) && ((act == 111) || (act == 28) || (act == 87))) || ((fnc == 31) && (act == 60))) {
            fs = new OptFncSet(actdev, act, lvl, opt);
        } else {
            fs = new TTFncSet(actdev, act, lvl);
        }

        // The exception carries the built set, so the caller still has it when the device cannot
        // be found.
        if (actdev == null) {
            //the function set is valid (loaded from file), but it cannot be linked
            throw new FunctionSetParseException(fs, fnc, cen, ld);
        }

        return fs;
    }

    /**
     * build up the string needed to store into nbt files
     * ; is always delimiter
     */
    public void writeToNbt(TTBufferedWriter writer, char type) throws IOException {
        StringBuilder builder = new StringBuilder();

        // Line layout: "-;type;" then the address, action, level, option, auto-created flag and
        // any data, each ending in ';'.
        builder.append("-;");
        builder.append(type);
        builder.append(';');

        addNbtDataToString(builder);

        writer.writeLine(builder.toString());
    }

    protected final void addNbtDataToString(StringBuilder builder) {
        addDeviceActionAndLevelToString(builder);
        addExtraDataToString(builder);
    }

    protected final void addDeviceActionAndLevelToString(StringBuilder builder) {
        // mOutp must not be null here.
        mOutp.adr.addAddressToNbtString(builder);

        builder.append(UByte.ByteToShort(mAct));
        builder.append(';');

        builder.append(UByte.ByteToShort(mLvl));
        builder.append(';');
    }

    protected void addExtraDataToString(StringBuilder builder) {
        //empty extra byte for option byte
        builder.append("0;");
        addProsoftAutoCreatedToNbtString(builder);
    }

    protected final void addProsoftAutoCreatedToNbtString(StringBuilder builder) {
        builder.append("false;");
    }

    /**
     * Returns the calculation value for the set function set.
     * This calls a function on the device and does not take the set level of the set function set into account.
     *
     * @return the calculation value
     */
    public double getCalculationValue() throws UnsupportedOperationException, ValueErrorException {
        if (mOutp == null) {
            throw new ValueErrorException("Can't get calcualtion value of null device");
        }

        // Only the action is passed; mLvl is not used.
        return mOutp.getCalculationValueForAction(mAct);
    }

    /**
     * Get the FunctionSetAction value used when logging.
     *
     * @return the String to be logged. It contains the action and level of this TTFncSet action.
     */
    public String getFunctionSetActionLogString() {
        return (mAct + ";" + mLvl);
    }
}
