/*
 * String constants for an item's type: none, container, action or value.
 */
package be.jalrovan.doip.audioip.nuvo.apicontent.constants;

public interface NuvoItemType 
{
	public static final String NONE = "none";
	public static final String CONTAINER = "container";
	public static final String ACTION = "action";
	public static final String VALUE = "value";	
}
