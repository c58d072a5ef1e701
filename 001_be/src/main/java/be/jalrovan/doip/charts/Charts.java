/*
 * Shared byte constants for chart drawing styles and chart time periods.
 */
package be.jalrovan.doip.charts;

public interface Charts
{	
	/**
	 * Style codes count up from zero, where zero means no style.
	 */
	public static final byte TYPE_NONE=0;
	public static final byte TYPE_LINE=1;
	public static final byte TYPE_BLOCK=2;
	public static final byte TYPE_ONOFF=3;
	
	/**
	 * Period codes start at one and run from shortest to longest.
	 */
	public static final byte DAY=1;
	public static final byte WEEK=2;
	public static final byte MONTH=3;
	public static final byte YEAR=4;
}
