/*
 * String constants for browse event kinds: a none value, changes to an item or to its value, and
 * changes among its children.
 */
package be.jalrovan.doip.audioip.nuvo.apicontent.constants;

public interface NuvoBrowseEventType 
{
	public static final String NONE = "none";
	public static final String ITEMCHANGED = "itemChanged";
	public static final String VALUECHANGED = "valueChanged"; 
	/**
	 * The child events come in item and value forms that match the two events above, plus insert,
	 * remove and clear.
	 */
	public static final String CHILDITEMCHANGED = "childItemChanged";
	public static final String CHILDVALUECHANGED = "childValueChanged";
	public static final String CHILDINSERTED = "childInserted";
	public static final String CHILDREMOVED = "childRemoved";
	public static final String CHILDRENCLEARED = "childrenCleared";
}
