/*
 * String constants for the browse type: none, menu or incremental.
 */
package be.jalrovan.doip.audioip.nuvo.apicontent.constants;

public interface NuvoBrowseType 
{
	public static final String NONE = "none";
	public static final String MENU = "menu";
	public static final String INCREMENTAL = "incremental";
}
