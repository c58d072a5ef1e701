package be.jalrovan.doip.interfaces;

import be.jalrovan.javahelperclasses.UByte;

/**
 * Last known status of one bus interface. setLastError wipes it on any non-zero error.
 */
public class InterfaceInfo 
{
  public byte busNr;
  public byte adressNr;
  public byte tdsHigh;
  public byte tdsLow;
  public byte hwVersion;
  public byte tableVersion;
  private int totalMemoryDataToSend;
  private int totalMemoryDataSent;
  private byte memoryProgressStatus;
  public byte versions[] = new byte[15];
  public byte lastWarningAndError; // by request
  private byte lastError;
  /**
   * Bit mask of file numbers being upgraded, bit n for file n.
   */
  public int upgrading;
  public byte[] stateRegisters = null;
  
  public InterfaceInfo()
  {
    tdsHigh = 0;
    tdsLow = 0;
    hwVersion = 0;
    tableVersion = 0;
    lastWarningAndError = (byte)0x80;  // no info
    lastError = (byte)0x80;
    upgrading = 0;
  }
  
  public byte getLastError()
  {
    return lastError;
  }

  public void setLastError(byte err)
  {
    // Any non-zero error clears identity, versions, registers and the upgrading mask. lastError
    // itself is still stored.
    if(err != 0)
    {  // Indicates that info is not valid anymore
      tdsHigh = 0;
      tdsLow = 0;
      hwVersion = 0;
      tableVersion = 0;
      versions = new byte[15];
      stateRegisters = null;
      upgrading = 0;
    }
    lastError = err;
  }

  /**
   * @return the totalMemoryDataToSend
   */
  public int getTotalMemoryDataToSend()
  {
    return totalMemoryDataToSend;
  }

  /**
   * @param totalMemoryDataToSend the totalMemoryDataToSend to set
   */
  public void setTotalMemoryDataToSend(int totalMemoryDataToSend)
  {
    this.totalMemoryDataToSend = totalMemoryDataToSend;
  }

  /**
   * @return the totalMemoryDataSent
   */
  public int getTotalMemoryDataSent()
  {
    return totalMemoryDataSent;
  }

  /**
   * @param totalMemoryDataSent the totalMemoryDataSent to set
   */
  public void setTotalMemoryDataSent(int totalMemoryDataSent)
  {
    this.totalMemoryDataSent = totalMemoryDataSent;
  }

  /**
   * @return the memoryProgressStatus
   */
  public byte getMemoryProgressStatus()
  {
    return memoryProgressStatus;
  }

  /**
   * @param memoryProgressStatus the memoryProgressStatus to set
   */
  public void setMemoryProgressStatus(byte memoryProgressStatus)
  {
    this.memoryProgressStatus = memoryProgressStatus;
  }

  /**
   * Uses the unsigned value, so the initial 0x80 counts as 128 and is not empty. For example, 101
   * means empty and 100 does not.
   */
  public boolean IsEmptyInterface()
  {
    short currentError = UByte.ByteToShort(lastWarningAndError);
      // errors up to 100 are ok.
      // error 111 is also ok.
      // error 128 (txerror) is also ok.
    return currentError > 100 && currentError != 111 && currentError != 128;
  }

}
