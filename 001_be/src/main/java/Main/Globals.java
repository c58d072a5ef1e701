/*
 * Static program-wide settings that other classes read and write directly, plus two ramp speed
 * tables and a press-length check against DlaLong.
 */
package Main;

import be.jalrovan.doip.devices.TTFncSet;

import java.awt.Color;

public class Globals
{
    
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
	public static byte TempScale = 1;
	public static boolean AutoZomerTijd;
	public static boolean BlinkOnError;
	public static boolean PcTime;
	public static TTFncSet mFncSet;
	public static byte[] IdCode = new byte[6];
	public static int MessageTimeout = (1000 * 60) * 2; // 2 minuten default;
	public static boolean AutoSensorON = true;
	public static Color[] mColors = new Color[10];

	/**
	 * Both ramp tables hold seventeen entries, and in each the last entry is smaller than the one
	 * before it.
	 */
	public static short[] RampSpeeds255steps = {1,2,4,6,8,14,20,29,59,118,235,588,1176,1765,3529,7059,8};
	public static int[] RampSpeeds100steps = {5,10,20,30,40,70,100,150,300,600,1200,3000,6000,9000,18000,36000,40};

	/**
	 * Returns true when lang is true and DlaLong is at most 4, or when lang is false and DlaLong
	 * is above 4; with DlaLong 6, only false gives true.
	 */
	public static boolean IsLongPress(boolean lang)
	{
		if (lang && Globals.DlaLong <= 4)
			return true;
		else if (!lang && Globals.DlaLong > 4)
			return true;
		else
			return false;
			
	}

}
