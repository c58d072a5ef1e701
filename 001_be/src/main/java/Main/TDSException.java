/*
 * Checked exception that logs its message at level 2 when constructed.
 */
package Main;

public class TDSException extends Exception
{

	public TDSException(String ExpMsg)
	{
		super(ExpMsg);
		TDSMain.cu.log.Log(2, ExpMsg);
	}


}
