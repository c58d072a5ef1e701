/*
 * Holds integer command codes as public static finals in a class whose private constructor blocks
 * instantiation.
 */
package be.jalrovan.doip.constants;

public class SetCommands {
    public static final int ON = 0xff;
    public static final int OFF = 0x00;
    public static final int TOGGLE = 0x01;
    public static final int START = 0x02;
    public static final int STOP = 0x03;
    /**
     * Value 0x04 is not assigned: codes run 0x00 to 0x03, then 0x05 to 0x0B, with ON at 0xFF.
     */
    public static final int TIMED_ON = 0x05;
    public static final int TIMED_OFF = 0x06;
    public static final int MOTION_ON = 0x07;
    public static final int MOTION_OFF = 0x08;
    public static final int VERY_LONG = 0x09;
    public static final int EXT_ETHERNET = 0x0A;
    public static final int SET_STATE = 0x0B;

    private SetCommands() {

    }
}
