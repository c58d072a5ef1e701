/*
 * Abstract base giving each instance two public TTObject links, initially null.
 */
package Main;

public abstract class TTObject
{

	public TTObject 		QNxt = null;
	public TTObject 		QPrv = null;

}
