/*
 * Holds fixed one-byte codes, one per remote button, as constants so other code can name a button
 * instead of its number.
 */
package be.jalrovan.doip.constants;

//Toetscodes van de afstandsbediening
public class Remote {
    /**
     * Each digit key KEY0 to KEY9 has a code equal to its own digit, 0x00 to 0x09.
     */
    public static final byte KEY0 = 0x00;
    public static final byte KEY1 = 0x01;
    public static final byte KEY2 = 0x02;
    public static final byte KEY3 = 0x03;
    public static final byte KEY4 = 0x04;
    public static final byte KEY5 = 0x05;
    public static final byte KEY6 = 0x06;
    public static final byte KEY7 = 0x07;
    public static final byte KEY8 = 0x08;
    public static final byte KEY9 = 0x09;

    /**
     * Codes run on from 0x0A without gaps to 0x18, in no name order: SRC1_FM is 0x0F while SRC2_CD
     * is 0x11.
     */
    public static final byte SRC3_HDD = 0x0A;
    public static final byte SRC4_MP3 = 0x0B;
    public static final byte SRC5_DVD = 0x0C;
    public static final byte AUDOFF = 0x0D;
    public static final byte PLUS = 0x0E;

    public static final byte SRC1_FM = 0x0F;
    public static final byte MIN = 0x10;
    public static final byte SRC2_CD = 0x11;
    public static final byte AUDPOW = 0x12;
    public static final byte AUDMUTE = 0x13;

    public static final byte SRC6_VID = 0x14;
    public static final byte SRC7_SAT = 0x15;
    public static final byte SRC8_AUX = 0x16;
    public static final byte AUDNEXT = 0x17;
    public static final byte AUDPREV = 0x18;

    /**
     * No constant takes 0x19 to 0x1E. Codes restart at 0x1F and run to 0x27, all below 0x7F, so
     * each fits a signed byte without a cast.
     */
    public static final byte ESC = 0x1F;
    public static final byte P_TV = 0x20;
    public static final byte F1_CAM = 0x21;
    public static final byte F2_ALR = 0x22;

    public static final byte UP = 0x23;
    public static final byte LEFT = 0x24;
    public static final byte ENT = 0x25;
    public static final byte RIGHT = 0x26;
    public static final byte DOWN = 0x27;

}
