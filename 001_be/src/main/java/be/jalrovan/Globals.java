/*
 * Process-wide settings held in public static fields that any class reads and writes directly,
 * with no synchronization. The class also holds one helper that interprets DlaLong, and two
 * constant ramp-speed tables.
 */
package be.jalrovan;

import be.jalrovan.doip.devices.functionset.TTFncSet;

import java.awt.Color;

public class Globals {
    //PARAM INI
    public static byte TempScale = 1;
    public static byte Verwarming;
    public static byte Koeling;
    public static short DeltaHeatCool;
    public static short AnalogDelta;
    public static short VriesTemp;
    public static byte HysHum;
    public static byte HysLux;
    public static byte OuptWait;
    public static byte DlaLong;
    public static byte FadeIn;
    public static byte FadeOut;
    public static boolean AutoZomerTijd;
    public static boolean BlinkOnError;
    public static boolean PcTime;
    public static TTFncSet mFncSet;
    /**
     * Returns true when lang is true and DlaLong is 4 or less, or when lang is false and DlaLong
     * is above 4. For example, DlaLong 5 with lang false gives true, and DlaLong 5 with lang true
     * gives false.
     */
    public static boolean IsLongPress(boolean lang) {
        if (lang && DlaLong <= 4)
            return true;
        if (!lang && DlaLong > 4)
            return true;
        return false;
    }
    /**
     * Six bytes, all zero until something fills them.
     */
    public static byte[] IdCode = new byte[6];
    public static int MessageTimeout = 120000;
    public static boolean AutoSensorON = true;
    /**
     * Ten color slots, all null at start; readers must handle a null entry.
     */
    public static Color[] mColors = new Color[]{null, null, null, null, null, null,null,null,null,null};

    /**
     * Seventeen entries, indexed in step with RAMP_SPEEDS_100_STEPS.
     */
    public static final short[] RAMP_SPEEDS_255_STEPS = new short[]{
            1, 2, 4, 6, 8, 14, 20, 29, 59, 118, 235, 588, 1176, 1765, 3529, 7059, 9
    };

    /**
     * Seventeen entries; a given index here matches the same index in RAMP_SPEEDS_255_STEPS.
     */
    public static final int[] RAMP_SPEEDS_100_STEPS = new int[]{
            5, 10, 20, 30, 40, 70, 100, 150, 300, 600, 1200, 3000, 6000, 9000, 18000, 36000, 45
    };
}
