/*
 * String constants for the three repeat-mode values: normal, one and all.
 */
package be.jalrovan.doip.audioip.nuvo.apicontent.constants;

public interface NuvoAvRepeatMode 
{
	public static final String NORMAL = "normal";
	public static final String ONE = "one";
	public static final String ALL = "all";
}
