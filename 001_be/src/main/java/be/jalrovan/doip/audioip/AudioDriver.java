/*
 * Drives an audio device over a TCP socket. A worker thread keeps the connection open,
 * reconnecting after waits, and runs an AudioDriverListener on the socket's input stream. It
 * writes outgoing byte sequences, taken from queued TDSOutputMessage objects translated by command
 * byte into device send codes, or, when nothing is queued, from a rotating list of status query
 * codes. send() and run() share inputQueue: one adds and wakes, the other pops and waits on it.
 * Volume up/down commands with no dedicated device code are passed to a VolumeDriver that start()
 * creates.
 */
package be.jalrovan.doip.audioip;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.interfaces.EthernetInterface;
import be.jalrovan.doip.interfaces.EthernetInterfaceDriver;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.util.SocketConnect;
import be.jalrovan.javahelperclasses.UByte;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class AudioDriver extends EthernetInterfaceDriver implements Runnable
{
	AudioInterfaceIP mInterface;
	protected	VolumeDriver				mVolumeDriver;			//driver to handle Audio volume commands
	protected	AudioDriverListener			mListener;				//harvest thread, for incomming messages
	protected		int								mPollingWaitTime = 5000; // the time to wait before new polling of zones starts

	/**
	 * Index of the last status query sent; it starts at -1 so the first increment selects part 0.
	 */
	int mQueryCodeIndex;

	/**
	 * ST_NOTCONNECTED makes send() drop messages, ST_WAITCODE suppresses its notify during a
	 * delay, and the sleep override resets the state to ST_WORKINGNORMAL.
	 */
	int mRunState = ST_NOTCONNECTED;
	
	static 	final int ST_WAITCODE				= 0;	
	static 	final int ST_WORKINGNORMAL 	= 3;
	static 	final int ST_NOTCONNECTED 		= 255;

	//**********************************************************************************************************************
	public AudioDriver(String IpAdr, int Portnr, AudioInterfaceIP interf)
	{
		mInterface = interf;
		ipAddress = IpAdr;
		mPortNr 	= Portnr;
		mQueryCodeIndex = -1;		
	}


	
	//**********************************************************************************************************************
	@Override
	public void run() {
		byte[][] output;
		Socket socket = null;
		OutputStream outStream = null;
		int retrys = 0;
		
		try 
		{
			while (!needToStop) 
			{
				output = null;
				// Taken on the first pass and after an IO error has closed the socket.
				if(socket == null || !socket.isConnected() || socket.isClosed()) 
				{
					 
					mRunState = ST_NOTCONNECTED;
					// Error 111 stays set while disconnected and is cleared to ERROR_NO once the
					// socket is up.
					mInterface.setError((byte) 111);
					TDSMain.cu.log.debug("AudioDriver: not connected, " + ipAddress);
					try 
					{
						// The previous listener is stopped before a new socket replaces the one it
						// was reading.
						if (mListener != null) {
							mListener.PrepareStop();
							mListener.EnsureStopped();
						}
						socket = SocketConnect.createAndConnectSocket(ipAddress, mPortNr);
						if (socket != null && socket.isConnected()) {
							// 300000 ms, or five minutes.
							socket.setSoTimeout(300000);			//Timeout for read operations
							mListener = new AudioDriverListener(this, socket.getInputStream());
							mListener.Start();

							mRunState = ST_WORKINGNORMAL;
							outStream = socket.getOutputStream();
							
							TDSMain.cu.log.info ("Audio IP, connected to :" + ipAddress + ":" + mPortNr);
														
							retrys = 0;
						}
						else
						{	//retry
							// retrys is capped at 10, so the waits run 30 s, 60 s, and so on up to
							// 300 s per failed attempt; a successful connect resets it to 0.
							if (retrys < 10)
								retrys++;
							sleep(30000L*retrys);
						}						
					} 
					catch (Exception e) {
						TDSMain.cu.log.error ("Audio IP, failed to connect to :" + ipAddress + ":" + mPortNr + " (" + e.getMessage() + ")");
						// A thrown connect error waits a fixed 30 s instead.
						sleep(30000L);
					}
				}

				if (socket != null && socket.isConnected() && !socket.isClosed())
				{
					mInterface.setError(Errors.ERROR_NO);
					output = Pop();

					try 
					{
						if (output != null) 
						{//data is available to be sent out
							for(int i = 0; i < output.length; i++)
							{
								// A two-byte entry starting with -76 is a delay marker, not data;
								// its second byte times 50 ms is waited, so {-76, 4} pauses 200 ms
								// between the writes before and after it.
								if ((output[i].length == 2) && (output[i][0] == -76))
								{//it is a delay
									mRunState = ST_WAITCODE;
									sleep(50 * output[i][1]);
								}
								else 
								{
									outStream.write(output[i]);
								}							
							}
						}

						// When the queue is empty, the thread waits up to mPollingWaitTime or
						// until send() notifies. The next pass then pops a query if nothing
						// arrived, so an idle device is polled about every 5 s.
						synchronized(inputQueue) 
						{
							if(inputQueue.size() == 0)
							{
								try 
								{
									inputQueue.wait(mPollingWaitTime);
								} 
								catch(InterruptedException e) 
								{
									//interrupted while waiting, continue polling
								}
							}
						}
					} 
					catch (IOException ioEx) 
					{
						// Closing both stream and socket makes the next pass take the reconnect
						// branch.
						TDSMain.cu.log.info ("IO error in audio driver " + ipAddress);
						outStream.close();
						socket.close();
					} 
					catch (Exception ie)
					{
						TDSMain.cu.log.error("Exception in audio driver (in run loop)");
					}
				} 
				else 
				{
					synchronized (inputQueue) 
					{
						// While disconnected, queued messages are discarded.
						if (!inputQueue.isEmpty())  inputQueue.clear();
					}
				}
			}
		} 
		catch (UnknownHostException e) 
		{
			TDSMain.cu.log.info ("No valid Audio-IP address");
		}
		catch (IOException e) 
		{
			TDSMain.cu.log.error("IOException in audio driver");
		}
				
		// Runs once the loop ends because of needToStop or an exception.
		try {
			if (socket != null && socket.isConnected())
				socket.close();
		} catch (IOException e) {
			TDSMain.cu.log.error("IOException in audio driver, while closing socket.");
		}
	}

	//**********************************************************************************************************************
	private byte[][]	Pop()
	{
		TDSOutputMessage 	message = null;
		byte[][] 			tosend 	= null;
		
		// Only the removal is locked; translation runs outside the lock so send() is not blocked.
		synchronized (inputQueue) 
		{
			if (inputQueue.size() > 0) 
			{
				message = (TDSOutputMessage) inputQueue.elementAt(0);
				inputQueue.removeElementAt(0);
			}
		}
		
		if (message != null) 
		{
			tosend 	= ProcesInputMessages(message);
			// A message that cannot be translated yields nothing this pass, with no status query
			// in its place.
			if (tosend == null)
			{
				TDSMain.cu.log.warn("AudioDriver: unable to process " + message);
				return null;
			}
		} 
		
		if (tosend == null)
		{//Retrieve a Query for the Zoner information to be send to the Zoner.
			tosend 	= SeekStatusInformation();
		}
		
		return tosend;
	}
	
	@Override
	protected boolean	sleep(long timeout)
	{
		// After any wait the state returns to ST_WORKINGNORMAL. The method always returns false,
		// whatever the base call did.
		super.sleep(timeout);
		mRunState = ST_WORKINGNORMAL;
		return false;
	}
	
	//**********************************************************************************************************************
	private	byte[][] SeekStatusInformation()
	{
		byte[][] bytes;
		
		try
		{
			// Without query parts nothing is sent while idle.
			if (mInterface.mDev.mQueryCodeParts.size() == 0)
				return null;
		
			// Round robin: with three parts the index goes -1, 0, 1, 2, 0.
			mQueryCodeIndex++;
			mQueryCodeIndex %= mInterface.mDev.mQueryCodeParts.size();
			bytes = new byte[1][];
			bytes[0] = mInterface.mDev.GetQueryCodeBytes(mQueryCodeIndex);
			if (bytes[0] != null)
				return bytes;
		}
		catch(Exception e)
		{
			
		}
		return null;
	}

	//**********************************************************************************************************************
	private byte[][] ProcesInputMessages(TDSOutputMessage cmdmessage)
	{
		short	ZoneSrcNr;
		int incommand;
		byte[][] ipMsgBuffer = null;
		
		// Only command 14 is translated; Pop logs and drops anything else.
		if(cmdmessage.mCommand != 14)
			return null;						//no message that I should transmit
		
		// Byte 0 selects zone (0x40) or source (0x80), byte 1 is the zone or source number, and
		// byte 2 is the function.
		byte audiofnc = cmdmessage.mMessageData[2];
		ZoneSrcNr = UByte.ByteToShort(cmdmessage.mMessageData[1]);
		
		if (cmdmessage.mMessageData[0] == 0x40)
		{	//this is a zone command
			try
			{
				switch(audiofnc)
				{
				case (byte)0xF4:
				case (byte)0xF5:
				case (byte)0xF6:
				case (byte)0xF7:
				case (byte)0xF8:
				case 0x12:
				case 0x13:
				case 0x14:
				case 0x15:
				case 0x16:
				case 0x17:
				case 0x18:
				case 0x19:
				case 0x1A:
				case 0x1B:
				case 0x20: //status
				case 0x21: //power on off... ???--> ON ??? 1 = power on, 16 = power off
				case 0x24: //play pause
				case 0x25: //ia source
				case 0x26: //rewind
				case 0x27: //forward
				case 0x28: //previous
				case 0x29: //play
				case 0x2A: //skip
				case 0x35: //stop
				case 0x3A: //str filter --> surround KEY --> delay!!!
				case 0x47: //disc number 1
				case 0x48: //disk number 2
				case 0x49: //disk number 3
				case 0x4D: //disk number 7
				case 0x4E: //disk number 8
				case 0x4F: //disc number 9
				case 0x50: //disk up
				case 0x51: //disk down
				case 0x52: //random on off
				case 0x53: //repeat one all all off
				case 0x54: //next station preset
				case 0x55: //prev station preset
				case 0x56: //station preset 12
				case 0x57: //station preset 11
				case 0x58: //radio band
				case 0x59:
						// The device code key is the function ORed with 0x4000, so 0x24 looks up
						// 0x4024.
						ipMsgBuffer = mInterface.mDev.GetSendCodeBytes(ZoneSrcNr, (UByte.ByteToShort(audiofnc) | 0x4000));
						break;
				case 0x36: //vol up -> station preset next
					// If the device has no 0x4036 code, the 0x4020 code is sent instead. The same
					// message, rewritten to function 0x20, is queued to the VolumeDriver, which
					// requires start() to have created it.
					ipMsgBuffer = mInterface.mDev.GetSendCodeBytes(ZoneSrcNr, 0x4036);
					if(ipMsgBuffer == null)
					{
						ipMsgBuffer = mInterface.mDev.GetSendCodeBytes(ZoneSrcNr, 0x4020);
						cmdmessage.mMessageData[2] = 0x20;
						mVolumeDriver.addVolToQ(cmdmessage);
					}
					break;
				case 0x37: //vol down-> station preset prev
					ipMsgBuffer = mInterface.mDev.GetSendCodeBytes(ZoneSrcNr, 0x4037);
					if(ipMsgBuffer == null)
					{
						// Without a device code, the matching volume entry is removed from the
						// VolumeDriver.
						mVolumeDriver.removeVolFormQ(cmdmessage);
					}
					break;
				case 0x38: //vol up -> tuner +
					ipMsgBuffer = mInterface.mDev.GetSendCodeBytes(ZoneSrcNr, 0x4038);
					if(ipMsgBuffer == null)
					{
						ipMsgBuffer = mInterface.mDev.GetSendCodeBytes(ZoneSrcNr, 0x4021);
						// Same fallback as 0x36, using 0x4021 and function 0x21.
						cmdmessage.mMessageData[2] = 0x21;
						mVolumeDriver.addVolToQ(cmdmessage);
					}
					break;
				case 0x39: //vol down ->tuner -
					ipMsgBuffer = mInterface.mDev.GetSendCodeBytes(ZoneSrcNr, 0x4039);
					if(ipMsgBuffer == null)
					{
						mVolumeDriver.removeVolFormQ(cmdmessage);
					}
					break;
				case 0x3B: //volLEvel ON/OFF  -->	[0] = left -> right
						// mInfo is placed above bit 16, so mInfo 2 gives key 0x2403B.
						incommand = 0x403B | (((int)cmdmessage.mInfo) << 16);
						ipMsgBuffer = mInterface.mDev.GetSendCodeBytes(ZoneSrcNr, incommand);
						break;
					default:
						TDSMain.cu.log.warn("Don't know this Zone command:" + audiofnc + " for the zone:" + ZoneSrcNr);
						break;
				}
			}				
			catch(Exception e)
			{
				
			}			
		}
		else
		{
			// 0x80 is a negative byte, so it is compared after conversion to a short; 0x40 fits a
			// byte and is compared directly.
			if (UByte.ByteToShort(cmdmessage.mMessageData[0]) == 0x80)
			{//this is a source command
				switch(audiofnc)
				{
				case 0x12:
				case 0x13:
				case 0x14:
				case 0x15:
				case 0x16:
				case 0x17:
				case 0x18:
				case 0x19:
				case 0x1A:
				case 0x1B:
				case 0x35: //stop
				case 0x3A:
				case 0x4E: //next chapter
				case 0x4F: //
				case 0x50: //   a element less or more
				case 0x51: //	 a element less or more
				case 0x52: //   a element less or more
				case 0x53: //   a element less or more 
				case 0x54: //   a element less or more
				case 0x55: //   a element less or more
				case 0x56: //   a element less or more
				case 0x57: //   a element less or more
				case 0x58:
				case 0x59: //disk_1... ->disk_10
					// Source codes use the function ORed with 0x8000, so 0x35 looks up 0x8035.
					ipMsgBuffer = mInterface.mDev.GetSendCodeBytes(ZoneSrcNr, (UByte.ByteToShort(audiofnc) | 0x8000));
					break;
					default:
						TDSMain.cu.log.warn("Don't know this Src command:" + audiofnc + " for the zone:" + ZoneSrcNr);
						break;
				}	
			}
		}
	
		return ipMsgBuffer;
	}
		
	//**********************************************************************************************************************
	@Override
	public void start() 
	{
		super.start();
		// The volume driver exists only after start(), and the volume fallbacks above use it.
		mVolumeDriver = new VolumeDriver(mInterface);
		mVolumeDriver.Start();
	}

	@Override
	public void prepareStop() 
	{
		// The volume driver is stopped first, then the base driver, then the listener is told to
		// stop.
		if (mVolumeDriver != null)
			mVolumeDriver.Stop();
		super.prepareStop();
		if (mListener != null)
			mListener.PrepareStop();
	}

	@Override
	public	void send(TDSOutputMessage message) 
	{
		synchronized(inputQueue)
		{
			// Messages sent while disconnected are dropped, not queued.
			if (mRunState == ST_NOTCONNECTED)
				return;
			
			inputQueue.addElement(message);
			
			// During a delay no notify is issued; the message stays queued and is popped on the
			// next pass.
			if(mDriverThread != null && mRunState != ST_WAITCODE)
			{
				inputQueue.notify();
			}
		}
	}

	@Override
	public EthernetInterface getInterface() {
		return mInterface;
	}
}
