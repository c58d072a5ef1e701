/*
 * A checked exception that writes its message to the central log when constructed.
 */
package be.jalrovan;

public class TDSException extends java.lang.Exception
{
  public TDSException(String ExpMsg) { super(ExpMsg); TDSMain.cu.log.error(ExpMsg); }
}
