/*
 * String constants for how a value update is applied: set, adjust or toggle.
 */
package be.jalrovan.doip.audioip.nuvo.apicontent.constants;

public interface NuvoUpdateValueOperation 
{
	public static final String SET = "set_";
	public static final String ADJUST = "adjust";
	public static final String TOGGLE = "toggle";
}
