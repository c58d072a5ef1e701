/*
 * Gives RunnableBase subclasses an error helper that logs through TDSMain.cu.
 */
package be.jalrovan.doip.classes;

import be.jalrovan.TDSMain;
import be.jalrovan.javahelperclasses.RunnableBase;

public abstract class JProsoftRunnableBase extends RunnableBase
{
	protected void logError(String pString)
	{
		TDSMain.cu.log.error(pString);
	}
}
