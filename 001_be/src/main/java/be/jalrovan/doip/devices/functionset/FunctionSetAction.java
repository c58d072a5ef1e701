/*
 * Mutable holder for one device command: a runtime ID plus action, level, option and optional
 * extra data, the same values a function set passes to deviceDo.
 */
package be.jalrovan.doip.devices.functionset;

public class FunctionSetAction {

    /**
     * Runtime ID to identify the FunctionSetAction
     */
    private int command;

    private byte action;
    private byte level;
    private byte option;
    private byte[] data = null;

    /**
     * The shorter constructors chain to the five-argument one, so option defaults to 0 and data to
     * null.
     */
    public FunctionSetAction(int command, byte action, byte level) {
        this(command, action, level, (byte) 0);
    }

    public FunctionSetAction(int command, byte action, byte level, byte option) {
        this(command, action, level, option, null);
    }

    public FunctionSetAction(int command, byte action, byte level, byte option, byte[] data) {
        this.command = command;
        this.action = action;
        this.level = level;
        this.option = option;
        this.data = data;
    }

    public int getCommand() {
        return command;
    }

    public byte getAction() {
        return action;
    }

    public byte getLevel() {
        return level;
    }

    /**
     * Only level and action can change after construction; command, option and data stay fixed.
     */
    public void setLevel(byte level) {
        this.level = level;
    }

    public byte getOption() {
        return option;
    }

    /**
     * Returns the stored array itself, not a copy, or null when no data was given.
     */
    public byte[] getData() {
        return data;
    }

    public void setAction(byte action) {
        this.action = action;
    }
}
