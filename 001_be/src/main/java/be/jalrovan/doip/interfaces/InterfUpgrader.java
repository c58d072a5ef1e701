/*
 * Runs a firmware upgrade of one bus interface as a request-response exchange, with each
 * bootloader message from the device passed to ProcessInput, which sends the next frame. A REQUEST
 * picks a firmware folder by hardware version, reads the .adr header, opens the .bin image and
 * replies with INFO. DATA and PACKETACK acknowledgements then pull the image chunk by chunk while
 * a byte checksum builds up, and the final acknowledgement triggers VERIFY. While a file is being
 * sent, its bit is set in the shared InterfaceInfo.upgrading mask, and UpdateParents reports each
 * step to the server manager.
 */
package be.jalrovan.doip.interfaces;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.TDS;
import be.jalrovan.doip.ethernet.TDSConnection;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.javahelperclasses.UByte;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * The image stream, its size, the sent count and the checksum persist between ProcessInput calls,
 * so one instance must see the device's messages in protocol order.
 */
public class InterfUpgrader implements InterfaceUpgraderInterface
{

  public static final byte BOOT_REQUEST    = 0x01;
  public static final byte BOOT_INFO       = 0x02;
  public static final byte BOOT_ERASE      = 0x03;
  public static final byte BOOT_DATA       = 0x04;
  public static final byte BOOT_PACKETACK  = 0x05;
  public static final byte BOOT_VERIFY     = 0x06;
  public static final byte BOOT_FINISH     = 0x07;

  /**
   * The first three codes arrive in byte 1 of a VERIFY reply; BOOT_RES_DATASIZE is sent to the
   * device as a one-byte frame when an acknowledged count does not match.
   */
  public static final byte BOOT_RES_ALLOK    = 0x00;
  public static final byte BOOT_RES_WRONGCHSUM = 0x5B;
  public static final byte BOOT_RES_WRONGSIZE  = 0x5C;
  public static final byte BOOT_RES_DATASIZE   = 0x5D;

  Interface mInterface;
  /**
   * Shared status record for this interface's address; its upgrading field is a bit mask with one
   * bit per file number.
   */
  private InterfaceInfo mInterfInfo;
  FileInputStream mFs;
  int mSize;
  /**
   * Must equal the count the device acknowledges before another chunk is sent.
   */
  int mTotalSend;
  int mChsum;
  /**
   * Taken from the high nibble of the REQUEST byte, so 0 to 15; it selects the -n.adr and -n.bin
   * files and the upgrading bit.
   */
  int filenr = 0;
  int mSector = 0;

  public InterfUpgrader(Interface intf)
  {
    mInterface = intf;
    // Get Interface info from Device Status dmt.
    mInterfInfo = TDSMain.cu.busses[mInterface.busadr.bus].getInterfaceInfo(UByte.ByteToShort(mInterface.busadr.address));
  }

  @Override
  protected void finalize()
  {
    // On garbage collection the file's upgrading bit is cleared and any open stream is closed,
    // with errors ignored.
    try
    {
      mInterfInfo.upgrading &= (0xFFFF_FFFF) ^ (1 << filenr);  // Clear upgrade in progress
      if (mFs != null) mFs.close();
    }
    catch(Exception e) { }
    mFs = null;
  }

  @Override
  public boolean ProcessInput(TDSInputMessage message)
  {
    short tdsnr = mInterface.getTDS();
    byte data[] = message.data;

    // Low nibble 1 indicates Request, high nibble holds the file number
    if((data[0] & 0x0F) == BOOT_REQUEST)
    {
      if (mFs != null) mInterfInfo.upgrading &= (0xFFFF_FFFF) ^ (1 << filenr);  // Clear upgrade of previous filenr of this upgrader
      // Example: first byte 0x31 has low nibble 1, so it is a request, and (0x31 & 0xF0) >> 4
      // gives filenr 3, so the next line sets bit value 8.
      filenr = (UByte.ByteToShort(data[0]) & 0xF0) >> 4;
      mInterfInfo.upgrading |= (1 << filenr);  // Set upgrade in progress for this filenr
      // Request layout: bytes 1 and 2 hold the TDS number high and low, and byte 4, if present and
      // nonzero, replaces the stored hardware version.
      mInterfInfo.tdsHigh = data[1];
      mInterfInfo.tdsLow = data[2];
      if(data.length > 4)
      {
        if(data[4] != 0)
        {
          mInterfInfo.hwVersion = data[4];
        }
      }
      // Dropping the file number lets the switch match BOOT_REQUEST; other commands are compared
      // as whole bytes, so they reach their case only with a zero high nibble.
      data[0] = BOOT_REQUEST;
    }

    switch(data[0])
    {
      case BOOT_REQUEST:
        UpdateParents(BOOT_REQUEST);
        try
        {
          String filename = "";
          String dirName = "";
          byte startadr[] = new byte[4];
          byte options[] = new byte[4];
          byte totlen[] = new byte[4];
          // find the subdirectory whose ver file matches the HW version
          try
          {
            // Uses the first subfolder whose .ver first line names this hardware version; if none
            // matches, or the folder cannot be listed, the TDS folder itself is used.
            File upgrDir = new File("/data/log/prosoft/bin/tds" + tdsnr);
            String[] directories = upgrDir.list();
            dirName = "/data/log/prosoft/bin/tds" + tdsnr;
            for(String fileOrDir : directories)
            {
              if((new File("/data/log/prosoft/bin/tds" + tdsnr + "/" + fileOrDir)).isDirectory())
              {
                // check verfile content
                File verFile = new File("/data/log/prosoft/bin/tds" + tdsnr + "/" + fileOrDir + "/tds" + tdsnr + ".ver");
                if(verFile.exists())
                {
                  mFs = new FileInputStream(verFile);
                  BufferedReader reader = new BufferedReader(new InputStreamReader(mFs));
                  String line = reader.readLine();
                  mFs.close();
                  // check if HW version of file is correct one for device
                  StringBuffer hwString = new StringBuffer("000");
                  hwString.append(mInterfInfo.hwVersion);
                  if(line.contains("HW:" + hwString.substring(hwString.length() - 3, hwString.length())))
                  { // Correct version file found
                    dirName = "/data/log/prosoft/bin/tds" + tdsnr + "/" + fileOrDir;
                    break;
                  }
                }
              }
            }
          }
          catch(Exception e)
          {
            TDSMain.cu.log.error("Upgrader: ERROR did not detect UpgrDir for " + mInterface.getAddress().GetLogString());
          }
          TDSMain.cu.log.info("Upgrading " + mInterface.busadr.GetLogString() + " with " + dirName);
          try
          {
            if(mFs != null)
            {
              mFs.close();
            }
            mFs = null;
            // The .adr file supplies four bytes each of start address, options and total length,
            // copied unchanged into INFO bytes 8 to 19.
            filename = dirName + "/tds" + tdsnr + "-" + filenr + ".adr";
            mFs = new FileInputStream(filename);
            mFs.read(startadr);
            mFs.read(options);
            mFs.read(totlen);
            mFs.close();
            filename = dirName + "/tds" + tdsnr + "-" + filenr + ".bin";
            mFs = new FileInputStream(filename);
          }
          catch(Exception e)
          {
            TDSMain.cu.log.error("Upgrader: ERROR File from " + mInterface.getAddress().GetLogString() + " file=" + filename);
          }
          // If opening a file failed, mFs is null here and the outer catch logs a request error
          // instead of replying.
          mSize = mFs.available();
          mTotalSend = 0;
          mChsum = 0;
          mSector = 0;
          // INFO is sent only when the request's TDS bytes equal this interface's own TDS number.
          if((data[1] == (byte) ((tdsnr & 0xFF00) >> 8)) && (data[2] == (byte) (tdsnr & 0xFF)))
          {
            // everything OK, send Info back :
            byte[] databfr = new byte[20];
            // Per the byte comments, index 3 is the high byte, so the size goes out high byte
            // first.
            byte[] datas = UByte.IntToByteArray(mSize);
            databfr[0] = BOOT_INFO;  //Command
            databfr[1] = 0; //Bus with Filenr 0
            databfr[2] = (byte) ((tdsnr & 0xFF00) >> 8); // tdsnr H
            databfr[3] = (byte) (tdsnr & 0xFF); // tdsnr L
            databfr[4] = datas[3]; // Filesize H
            databfr[5] = datas[2]; // Filesize
            databfr[6] = datas[1]; // Filesize
            databfr[7] = datas[0]; // Filesize L
            databfr[8] = startadr[0]; // Startadres bestanden
            databfr[9] = startadr[1]; // Startadres bestanden
            databfr[10] = startadr[2]; // Startadres bestanden
            databfr[11] = startadr[3]; // Startadres bestanden
            databfr[12] = options[0]; // Options
            databfr[13] = options[1]; // Options
            databfr[14] = options[2]; // Options
            databfr[15] = options[3]; // Options
            databfr[16] = totlen[0];
            databfr[17] = totlen[1];
            databfr[18] = totlen[2];
            databfr[19] = totlen[3];
            mInterface.sendMessage(BusCommands.BootLoader, (byte) 0, databfr, true); // Send back
          }
          else
          {
            TDSMain.cu.log.error("Upgrader: WRONG REQUEST from " + mInterface.getAddress().GetLogString() + " TDS" + (data[1] * 256 + data[2]));
          }
        }
        catch(Exception e)
        {
          TDSMain.cu.log.error("Upgrader: ERROR REQUEST from " + mInterface.getAddress().GetLogString() + " Filesize " + mSize);
        }
        break;
      case BOOT_ERASE:
        mSector = data[1];
        UpdateParents(BOOT_ERASE);
        break;
      case BOOT_DATA:
      case BOOT_PACKETACK:
        try
        {
          byte data2[] = new byte[4];
          System.arraycopy(data, 1, data2, 0, 4);
          // Example with a 1000-byte image and 480-byte chunks: counts 0 and 480 each get the next
          // chunk, 960 gets the last 40 bytes, and 1000 matches both mSize and mTotalSend, so
          // VERIFY follows; any count other than mTotalSend gets BOOT_RES_DATASIZE.
          int cnt = UByte.ByteArrayToInt(data2);
          // still has to send or send finished ?
          if((cnt < mSize) && (mTotalSend == cnt))
          {        // zo nog data dus sturen
            UpdateParents(BOOT_DATA);
            // ? read liefert maximum deze waarde ! kan dus kleiner zijn !
            byte bfr[];
            // Chunks are 254 bytes for the listed TDS numbers and, for two of them, only with the
            // named hardware version; otherwise 480.
            switch(tdsnr)
            {
              case TDS.TDS13526: // hw 4 uses smaller packets
                if(mInterfInfo.hwVersion == 4)
                {
                  bfr = new byte[254];
                }
                else
                {
                  bfr = new byte[480];
                }
                break;
              case 12117:
                if(mInterfInfo.hwVersion == 3)
                {
                  bfr = new byte[254];
                }
                else
                {
                  bfr = new byte[480];
                }
                break;
              case 12301:
              case 12134:
              case 12135:
              case 12150:
              case 12340:
                bfr = new byte[254];
                break;
              default:
                bfr = new byte[480];
                break;
            }
            // read may return fewer bytes than the buffer, as on the last chunk, so len sets the
            // frame length, the total and the checksum.
            int len = mFs.read(bfr);
            mTotalSend += len; // send data verhogen
            // Only three bytes of the new total go into the frame header, indices 2, 1 and 0.
            data2 = UByte.IntToByteArray(mTotalSend);
            byte[] databfr = new byte[len + 4];
            databfr[0] = BOOT_DATA;
            databfr[1] = data2[2];
            databfr[2] = data2[1];
            databfr[3] = data2[0];
            for(int c = 0; c < len; c++)
            {
              // Adds each byte as unsigned, so bytes 0xFF and 0x01 add 255 and 1.
              mChsum += bfr[c] < 0 ? 256 + bfr[c] : bfr[c]; // verhogen
              databfr[4 + c] = bfr[c];
            }
            TDSMain.cu.log.debug("Upgrader: send data to " + mInterface.getAddress().GetLogString() + " len " + len);
            mInterface.sendMessage(BusCommands.BootLoader, (byte) 0, databfr, true); // Send
          }
          else if((cnt == mSize) && (mTotalSend == cnt))
          {
            // laatste data dus send verifying
            UpdateParents(BOOT_DATA);
            data2 = UByte.IntToByteArray(mChsum);
            byte[] databfr = new byte[5];
            databfr[0] = BOOT_VERIFY;
            databfr[1] = data2[3]; // checksum
            databfr[2] = data2[2]; // checksum
            databfr[3] = data2[1]; // checksum
            databfr[4] = data2[0]; // checksum
            mInterface.sendMessage(BusCommands.BootLoader, (byte) 0, databfr, true); // Send
          }
          else
          {
            // WRONG SIZE !
            byte[] databfr = new byte[1];
            databfr[0] = BOOT_RES_DATASIZE;
            UpdateParents(BOOT_RES_DATASIZE);
            mInterface.sendMessage(BusCommands.BootLoader, (byte) 0, databfr, true); // Send
            TDSMain.cu.log.warn("Upgrader: ERROR Size!  FileSize:" + mSize + " SendSize:" + mTotalSend + " RecSize:" + cnt);
          }
        }
        catch(Exception e)
        {
          TDSMain.cu.log.error("Upgrader: ERROR Sending DATA Packet to " + mInterface.getAddress().GetLogString(), e);
        }
        break;
      case BOOT_VERIFY:
        if(data[1] == BOOT_RES_WRONGCHSUM)
        {
          UpdateParents(BOOT_RES_WRONGCHSUM);
          TDSMain.cu.log.warn("Upgrader: VERIFY report from " + mInterface.getAddress().GetLogString() + " Wrong checksum");
        }
        else if(data[1] == BOOT_RES_WRONGSIZE)
        {
          UpdateParents(BOOT_RES_WRONGSIZE);
          TDSMain.cu.log.warn("Upgrader: VERIFY report from " + mInterface.getAddress().GetLogString() + " Wrong size");
        }
        else if(data[1] == BOOT_RES_ALLOK)
        {
          // Success sends FINISH, closes the stream and clears the file's bit; only this path
          // returns true, telling the caller the upgrade is done.
          UpdateParents(BOOT_FINISH);
          // let "finish" work
          byte[] databfr = new byte[1];
          databfr[0] = BOOT_FINISH;
          mInterface.sendMessage(BusCommands.BootLoader, (byte) 0, databfr, true); // Send
          try
          {
            mFs.close();
          }
          catch(Exception e)
          {
          }
          mFs = null;
          mInterfInfo.upgrading &= (0xFFFF_FFFF) ^ (1 << filenr);  // Clear upgrade in progress
          return true; // Processing is finished
        }
        else
        {
          TDSMain.cu.log.warn("Upgrader: VERIFY report from " + mInterface.getAddress().GetLogString() + " Unknown");
        }
        break;
      default:
        TDSMain.cu.log.error("Upgrader: UNKNOW COMMAND from " + mInterface.getAddress().GetLogString() + " command = " + data[0]);
        break;
    }
    return false;
  }

  /**
   * Sends a 0x89 message only when a server manager exists; ERASE appends the sector and DATA
   * appends mTotalSend and mSize, while codes not listed leave the data null.
   */
  private void UpdateParents(byte buscommand)
  {
    if(TDSMain.cu.mServerMan != null)
    {
      byte[] data = null;
      switch(buscommand)
      {
        case BOOT_REQUEST:
        case BOOT_FINISH:
        case BOOT_RES_WRONGCHSUM:
        case BOOT_RES_WRONGSIZE:
        case BOOT_RES_DATASIZE:
          data = new byte[6];
          InitUpdateParentsData(buscommand, data);
          break;
        case BOOT_ERASE:
          data = new byte[7];
          InitUpdateParentsData(buscommand, data);
          data[6] = (byte) mSector;
          break;
        case BOOT_DATA:
          data = new byte[14];
          InitUpdateParentsData(buscommand, data);
          // Both counters go out big-endian: 960 (0x3C0) becomes 00 00 03 C0.
          data[6] = (byte) ((mTotalSend & 0xFF000000) >> 24);
          data[7] = (byte) ((mTotalSend & 0xFF0000) >> 16);
          data[8] = (byte) ((mTotalSend & 0xFF00) >> 8);
          data[9] = (byte) (mTotalSend & 0xFF);
          data[10] = (byte) ((mSize & 0xFF000000) >> 24);
          data[11] = (byte) ((mSize & 0xFF0000) >> 16);
          data[12] = (byte) ((mSize & 0xFF00) >> 8);
          data[13] = (byte) (mSize & 0xFF);
          break;
      }
      // Push request to server :
      TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) 0x89, null, (byte) 0, data));
    }
  }

  /**
   * The six header bytes are the upgrade command type, the step code, then central unit, bus,
   * address and file number.
   */
  private void InitUpdateParentsData(byte buscommand, byte[]data)
  {
    if(data != null)
    {
      data[0] = TDSConnection.CCT_UpgradeInterface;
      data[1] = buscommand;
      data[2] = mInterface.busadr.mCentrale;
      data[3] = mInterface.busadr.bus;
      data[4] = mInterface.busadr.address;
      data[5] = (byte) (filenr);
    }
  }

}
