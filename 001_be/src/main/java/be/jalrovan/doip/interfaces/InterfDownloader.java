/*
 * Sends a program file to an interface's memory in a request-and-acknowledge exchange. The
 * interface requests with its TDS number; ProcessDataRequest opens the file for this interface,
 * skips a 5-byte version header and answers with the version and TDS number. Each RECEIVE or
 * PACKETACK carrying the confirmed byte count triggers the next packet, and at the end a VERIFY
 * with the byte sum; a VERIFY answer of all OK sends FINISH. Progress and status go to the shared
 * InterfaceInfo and are pushed to the server manager after each packet, on errors and on
 * completion.
 */
package be.jalrovan.doip.interfaces;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.javahelperclasses.UByte;

import java.io.FileInputStream;

public class InterfDownloader
{
	/**
	 * First byte of program-memory messages, naming the protocol step.
	 */
	public static final byte DATA_INITIALIZE = (byte) 0xFF;
	public static final byte DATA_GENERAL_PROGRAMMEMORY = 0x00;
	private static final byte DATA_REQUEST = (byte) 0xF1;
	private static final byte DATA_INFO = (byte) 0xF2;
	private static final byte DATA_ERASE = (byte) 0xF3;
	private static final byte DATA_RECEIVE = (byte) 0xF4;
	private static final byte DATA_PACKETACK = (byte) 0xF5;
	private static final byte DATA_VERIFY = (byte) 0xF6;
	private static final byte DATA_FINISH = (byte) 0xF7;
	
	/**
	 * Results carried in the second byte of a VERIFY answer; DATASIZE is also sent to the
	 * interface when its byte count does not match.
	 */
	private static final byte DATA_RES_ALLOK = 0x00;
	private static final byte DATA_RES_WRONGCHSUM = (byte) 0xFA;
	private static final byte DATA_RES_WRONGSIZE = (byte) 0xFB;
	private static final byte DATA_RES_DATASIZE = (byte) 0xFC;
	
	public static final byte MEMORY_TRANSMITTION_STATUS_IDLE = 0x0;
	public static final byte MEMORY_TRANSMITTION_STATUS_RUNNING = 0x1;
	public static final byte MEMORY_TRANSMITTION_STATUS_COMPLETED = 0x2;
	public static final byte MEMORY_TRANSMITTION_STATUS_ERROR = 0x3;
	
	private InterfaceInfo interfaceInfo;
	Interface mInterface;
	FileInputStream mFs;
	int mSize;
	int mTotalSend;
	int mChsum;
	int mInterfaceFletcherSum;
	
	public InterfDownloader(Interface intf)
	{
		mInterface = intf;
		// Progress state is looked up on the bus given by the interface's bus number, by its
		// address byte.
		interfaceInfo = TDSMain.cu.busses[mInterface.busadr.bus].getInterfaceInfo(mInterface.busadr.address);
		TDSMain.cu.log.debug("Downloader: created from " + mInterface.getAddress().GetLogString());
	}
	
	public InterfDownloader(Interface intf, int interfaceFletcherSum)
	{
		mInterface = intf;
		interfaceInfo = TDSMain.cu.busses[mInterface.busadr.bus].getInterfaceInfo(mInterface.busadr.address);
		mInterfaceFletcherSum = interfaceFletcherSum;
		
		mInterface.sendMessage(BusCommands.ProgrammMem, DATA_INITIALIZE);
	}
	
	protected byte[] getProgramMemoryData(byte info, InterfaceInfo ifi)
	{
		// For DATA_INITIALIZE the body is 5 bytes: the step byte, then interfaceFletcherSum
		// written at offset 1.
		if(info == DATA_INITIALIZE)
		{
			byte[] databfr = new byte[5];
			databfr[0] = info;
			UByte.AddIntToByteArray(mInterfaceFletcherSum, databfr, 1);
			return databfr;
		}

		// Every other step's data comes from the interface.
		return mInterface.getProgramMemoryData(info, ifi);
	}

	protected void finalize()
	{
		try
		{
			if(mFs != null)
				mFs.close();
		}
		catch (Exception ex)
		{
		}
		mFs = null;
	}

	// return true if download is completed
	public boolean ProcessInput(byte[] data)
	{
		switch(data[0])
		{
		case DATA_REQUEST:
			ProcessDataRequest(data);
			break;
		case DATA_ERASE:
			TDSMain.cu.log.debug("Downloader: ERASESTATE from " + mInterface.getAddress().GetLogString() + " Sector : " + data[1]);
			break;
		case DATA_RECEIVE:
		case DATA_PACKETACK:
			try 
			{
				byte[] data2 = new byte[4];
				System.arraycopy(data, 1, data2, 0, 4);
				
				int cnt = UByte.ByteArrayToInt(data2);

				// cnt is the byte count the interface confirms, and a packet goes out only when it
				// equals what was sent, so a repeated acknowledge does not advance the file. With
				// mSize 1000 and packets of 256, counts 0, 256, 512 and 768 each bring a packet,
				// the last of 232 bytes, and 1000 brings VERIFY.
				if(cnt < mSize && mTotalSend == cnt)
				{
					byte[] bfr = new byte[mInterface.getProgramMemoryPacketSize()];
					int len = mFs.read(bfr);
					mTotalSend += len;

					interfaceInfo.setTotalMemoryDataSent(mTotalSend);
					data2 = UByte.IntToByteArray(mTotalSend);

					byte[] databfr = new byte[len + 1];
					databfr[0] = DATA_RECEIVE;
					for (int c = 0; c < len; c++)
					{
						// The checksum is the plain sum of the bytes as widened by
						// UByte.ByteToShort.
						mChsum += UByte.ByteToShort(bfr[c]);
						databfr[1 + c] = bfr[c];
					}
					mInterface.sendMessage(BusCommands.ProgrammMem, DATA_GENERAL_PROGRAMMEMORY, databfr, true);
					TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -122, interfaceInfo, null, null));
				}
				else if(cnt == mSize && mTotalSend == cnt)
				{
					// The sum's four bytes are sent in the reverse of the order IntToByteArray
					// returns them.
					data2 = UByte.IntToByteArray(mChsum);
					byte[] databfr = new byte[5];
					databfr[0] = DATA_VERIFY;
					databfr[1] = data2[3];
					databfr[2] = data2[2];
					databfr[3] = data2[1];
					databfr[4] = data2[0];
					mInterface.sendMessage(BusCommands.ProgrammMem, DATA_GENERAL_PROGRAMMEMORY, databfr, true);
				}
				else
				{
					// Any other count, including one past mSize or out of step with mTotalSend,
					// marks the transfer as failed.
					byte[] databfr = new byte[1];
					databfr[0] = DATA_RES_DATASIZE;
					mInterface.sendMessage(BusCommands.ProgrammMem, DATA_GENERAL_PROGRAMMEMORY, databfr, true);
					interfaceInfo.setMemoryProgressStatus(MEMORY_TRANSMITTION_STATUS_ERROR);

					TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -122, interfaceInfo, null, null));
				}
			} catch (Exception ex)
			{
				TDSMain.cu.log.error("Downloader: ERROR Sending DATA Packet to " + mInterface.getAddress().GetLogString(), ex);
			}
			break;
		case DATA_VERIFY:
			if (data[1] == DATA_RES_WRONGCHSUM)
			{
				interfaceInfo.setMemoryProgressStatus(MEMORY_TRANSMITTION_STATUS_ERROR);
				TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -122, interfaceInfo, null, null));
				TDSMain.cu.log.debug("Downloader: VERIFY error from " + mInterface.getAddress().GetLogString() + " WrongCHSUM");
			}
			else if (data[1] == DATA_RES_WRONGSIZE)
			{
				interfaceInfo.setMemoryProgressStatus(MEMORY_TRANSMITTION_STATUS_ERROR);
				TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -122, interfaceInfo, null, null));
				TDSMain.cu.log.debug("Downloader: VERIFY error from " + mInterface.getAddress().GetLogString() + " WrongSIZE");
			}
			else if (data[1] == DATA_RES_ALLOK)
			{
				// On all OK, FINISH is sent, the status is set to completed and the file is
				// closed; only this branch reports the download as done.
				byte[] databfr = new byte[1];
				databfr[0] = DATA_FINISH;
				TDSMain.cu.log.debug("Downloader: Download FINISHED! ");
				
				mInterface.sendMessage(BusCommands.ProgrammMem, DATA_GENERAL_PROGRAMMEMORY, databfr, true);
				interfaceInfo.setMemoryProgressStatus(MEMORY_TRANSMITTION_STATUS_COMPLETED);
				TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -122, interfaceInfo, null, null));

				try
				{
					mFs.close();
				}
				catch (Exception ex)
				{
				}
				mFs = null;
				return true;
			}
			else
				TDSMain.cu.log.warn("Downloader: VERIFY error from " + mInterface.getAddress().GetLogString() + " Other");
			break;
		default:
			TDSMain.cu.log.error("Downloader: UNKNOW COMMAND from " + mInterface.getAddress().GetLogString() + " command = " + data[0]);
			break;
		}
		return false;
	}

	private void ProcessDataRequest(byte[] data)
	{
		short tdsnr = mInterface.getTDS();
		try
		{
			if (data[1] != (byte) ((tdsnr & 0xFF00) >> 8) || data[2] != (byte) (tdsnr & 0x00FF))
			{
				TDSMain.cu.log.error("Downloader: WRONG REQUEST from " + mInterface.getAddress().GetLogString() + ", Expected TDS" + tdsnr + " received TDS" + UByte.BytesToShort(data[1], data[2]));
				return;
			}
			String filename = "";
			try
			{
				if (mFs != null)
					mFs.close();
				mFs = null;
				// The folder is named by the CPU number shifted left 12 bits OR the bus address
				// hash; CPU 1, bus 2, address 3 gives 4096 | 0x203, so folder interface4611.
				filename = "/data/log/prosoft/download/interface" + ((TDSMain.cu.getCpu() << 12) | mInterface.busadr.hashCode()) + "/download1.cfg";
				mFs = new FileInputStream(filename);
			}
			catch (Exception e)
			{
				// If the file cannot be opened, mFs stays null, so the read below throws and the
				// outer catch logs the request error.
				TDSMain.cu.log.error("Downloader: ERROR File from " + mInterface.getAddress().GetLogString() + " file=" + filename);
			}

			byte[] version = new byte[5];
			// The first 5 bytes are a version header; available() then gives the remaining payload
			// size.
			mFs.read(version);

			mSize = mFs.available();

			interfaceInfo.setTotalMemoryDataToSend(mSize);
			interfaceInfo.setMemoryProgressStatus(MEMORY_TRANSMITTION_STATUS_RUNNING);
			mTotalSend = 0;
			mChsum = 0;

			// data[1..2] must carry this interface's TDS number, high byte first. A mismatch
			// is rejected above, before the file, counters and status are touched.
			if (data[1] == (byte) ((tdsnr & 0xFF00) >> 8) && data[2] == (byte) (tdsnr & 0x00FF))
			{
				byte[] databfr = new byte[8];
				databfr[0] = DATA_INFO;
				// INFO body: version byte 0, TDS number high then low, then version bytes 4 down
				// to 1.
				databfr[1] = version[0];
				UByte.AddShortToByteArray(tdsnr, databfr, 2);
				databfr[2] = (byte) ((tdsnr & 0xFF00) >> 8);
				databfr[3] = (byte) (tdsnr & 0x00FF);
				databfr[4] = version[4];
				databfr[5] = version[3];
				databfr[6] = version[2];
				databfr[7] = version[1];

				mInterface.sendMessage(BusCommands.ProgrammMem, DATA_GENERAL_PROGRAMMEMORY, databfr, true);
				TDSMain.cu.log.debug("Downloader: REQUEST from " + mInterface.getAddress().GetLogString() + " datasize " + mSize );
			}
			else
				TDSMain.cu.log.error("Downloader: WRONG REQUEST from " + mInterface.getAddress().GetLogString() + ", Expected TDS" + tdsnr + " received TDS" + UByte.BytesToShort(data[1], data[2]));
		}
		catch (Exception ex)
		{
			TDSMain.cu.log.error("Downloader: ERROR REQUEST from " + mInterface.getAddress().GetLogString() + " Filesize " + mSize); 
		}
	}
}
