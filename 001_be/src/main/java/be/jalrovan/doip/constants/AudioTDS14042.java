/*
 * Byte action codes for an audio source, numbered 1 through 24 without gaps; no code is zero.
 */
package be.jalrovan.doip.constants;

/*
 * Audio source actions for the TDS14042
 */
public interface AudioTDS14042 {
	public final static byte SRC_PLAY=1;
	public final static byte SRC_STOP=2;
	public final static byte SRC_NEXT=3;
	public final static byte SRC_PREV=4;
	/**
	 * Preset n has code 5 + n, so preset 3 is 8 and preset 9 is 14.
	 */
	public final static byte SRC_PRESET0=5;
	public final static byte SRC_PRESET1=6;
	public final static byte SRC_PRESET2=7;
	public final static byte SRC_PRESET3=8;
	public final static byte SRC_PRESET4=9;
	public final static byte SRC_PRESET5=10;
	public final static byte SRC_PRESET6=11;
	public final static byte SRC_PRESET7=12;
	public final static byte SRC_PRESET8=13;
	public final static byte SRC_PRESET9=14;
	/**
	 * Extra n has code 14 + n, so extra 1 is 15 and extra 10 is 24.
	 */
	public final static byte SRC_EXTRA1=15;
	public final static byte SRC_EXTRA2=16;
	public final static byte SRC_EXTRA3=17;
	public final static byte SRC_EXTRA4=18;
	public final static byte SRC_EXTRA5=19;
	public final static byte SRC_EXTRA6=20;
	public final static byte SRC_EXTRA7=21;
	public final static byte SRC_EXTRA8=22;
	public final static byte SRC_EXTRA9=23;
	public final static byte SRC_EXTRA10=24;
}
