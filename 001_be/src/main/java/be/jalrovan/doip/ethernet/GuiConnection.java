/*
 * Serves one GUI client socket. start() launches a thread running run(), which reads bytes and
 * hands them one at a time to charRcv. charRcv builds a GuiReceiveMessage from either a binary
 * frame opened by 0x02 or a text frame opened by 's' carrying comma-terminated decimal values.
 * Complete frames are checked, then acknowledged, registered with the ServerManager parent, or
 * passed to OnReport. End of stream, timeout or errors go through closeClient, which cancels any
 * delayed close that sendLicentie scheduled, closes the socket once, runs the close callbacks,
 * returns the licence outside test mode and informs the parent.
 */
package be.jalrovan.doip.ethernet;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.TTDevice;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class GuiConnection extends TDSConnection implements Runnable
{
	Socket mClient;
	private ArrayList<ConnectionClosedCallback> connectionClosedCallback = new ArrayList<ConnectionClosedCallback>();
	private boolean mRunning;
	private boolean recStarted = false;
	private boolean mStringRecStarted = false;
	/**
	 * Holds up to three ASCII digits of one text-form value; tempStringRecIndex counts them.
	 */
	private byte[] tempStringRec = new byte[3];
	private byte tempStringRecIndex = 0;
	private DataOutputStream outp = null;
	/**
	 * Set when this side closes the socket or sends a closing licence option, so run() does not
	 * log the resulting read failure as an error.
	 */
	private boolean forcefullyClosedByDoip;

	private GuiReceiveMessage mMessage = new GuiReceiveMessage();
	
	/**
	 * Thread of the delayed ConnectionCloser started by sendLicentie; closeClient interrupts it.
	 */
	private Thread mCloseThread = null;
	
	private Thread mThread = null;
	
	/**
	 * mActivated starts false only for jalrovan connections, which lets their frames skip the
	 * checksum test in charRcv.
	 */
	public GuiConnection(Socket client, ServerManager parent, boolean jalrovan)
	{
		super(parent, true);
		mActivated = !jalrovan;
		mJalrovan = jalrovan;
		mClient = client;
		try
		{
			// After 300000 ms (five minutes) without data, the read throws SocketTimeoutException
			// and run() closes the connection as unused.
			mClient.setSoTimeout(300000);
		}
		catch(SocketException e ){}
		
		try
		{
			// If the output stream cannot be obtained, outp stays null and every later write fails
			// inside send's empty catch.
			outp = new DataOutputStream(mClient.getOutputStream());
		}
		catch(IOException e){}
	}
	
	public void AddConnectionClosedCallback(ConnectionClosedCallback callback){
		connectionClosedCallback.add(callback);
	}
	
	public void RemoveConnectionCloseCallback(ConnectionClosedCallback callback){
		connectionClosedCallback.remove(callback);
	}
	
	public void run ()
	{
		try
		{
			mRunning = true;
			// Each read takes at most 11000 bytes.
			byte[] b = new byte[11000];
			int rec;
			InputStream dis = mClient.getInputStream();
			
			
			
			while(mRunning)
			{
				try
				{
					rec = dis.read(b);
					if(rec == 0)
					{
						// 0 records read.
						continue;
					}
					else if (rec == -1)
					{
						//connection gone
						if (rec == -1) {
							TDSMain.cu.log
									.info("Closing JALROVAN Connection (" + mLicType + "): End of stream (IP=" + getIp() + ")");
							
							//Sleep for a second before closing the connection
		   			 		try {
		   			 			// On end of stream, waits one second before closing.
		   			 			Thread.sleep(1000);
		   			 		} catch (InterruptedException ex) {}
						} else {
							TDSMain.cu.log
									.info("Closing GuiConnection (" + mLicType + "): Device reconnecting (IP=" + getIp() + ")");
						}
						// mRunning is still true here, so the parent is asked to close its socket
						// too.
						closeClient(mRunning);
						return;
					}
					// Another thread can clear mRunning while the read blocks; bytes read after
					// that are discarded.
					if(mRunning) //hij was nog niet ten dode opgeschreven :-)
						charsReceived(b,rec); 
				}
				catch(SocketTimeoutException e) //socket timeout
				{
					//GuiConnection timed out, thus noone used it any longer
					String licType = mLicType;
					String ip = getIp();
					closeClient(mRunning);
					TDSMain.cu.log.info("Closing GuiConnection (" + licType + "): No data is being send. (IP=" + ip
					   + ")");
					return;
				}	
				catch(IOException ex)
				{
					String licType = mLicType;
					String ip = getIp();
					//connection reset by peer
					closeClient(mRunning);
					// Stays silent when this side caused the failure by closing the socket.
					if(forcefullyClosedByDoip)
						return;
					TDSMain.cu.log.error("GUI connection reset by peer. Closing GuiConnection (" + licType + "). (IP=" + ip + ")");
					return; 
				}
				catch(Exception e)
				{
					String licType = mLicType;
					String ip = getIp();
					//connection gone, so close the connection
					closeClient(mRunning);
					if(forcefullyClosedByDoip)
						return;
					TDSMain.cu.log.error("Error on GUI connection. Closing GuiConnection (" + licType + "). (IP=" + ip + ")", e);
					return; 
				}
			}
		 
			// Reached only after another thread cleared mRunning; closeClient then gets false, so
			// the parent is not asked again.
			TDSMain.cu.log.info("Closed Connection" + mLicType + " !");
			closeClient(mRunning);
		}
		catch(Exception e)
		{
			TDSMain.cu.log.error("Exception occurred in the DoIP connection run method");
			if(!mTestMode)
				TDSMain.cu.checkInLicentie(mLicType);
		}
	}

	/**
	 * The isClosed guard means the socket is closed and callbacks run at most once. isClosed is
	 * set in finally, so a failed close is not retried and its callbacks are skipped.
	 */
	@Override
	protected void closeInternal() {
		if(this.isClosed)
			return;
		
		try {
			forcefullyClosedByDoip = true;
			mClient.close();
			
			for (ConnectionClosedCallback callback : connectionClosedCallback) {
				callback.ConnectionClosed();
			}
		} catch(Exception e) {
			TDSMain.cu.log.warn("Failed to close the socket of the GUI connection (" + e.getLocalizedMessage() + ")");
		} finally {
			this.isClosed = true;
		}
	}
	
	/**
	 * Clearing mRunning first stops the read loop. Interrupting a live closer thread makes
	 * ConnectionCloser return without closing, and join waits up to 500 ms for it. The licence is
	 * then checked in under the object lock and mLicType is blanked.
	 */
	public void closeClient(boolean closeParent)
	{
	   mRunning = false;
		if(mCloseThread != null && mCloseThread.isAlive())
		{
			try
			{
				mCloseThread.interrupt();
				mCloseThread.join(500);
			}
			catch(Exception e){}				
		}
		closeInternal();
		
		synchronized(this)
		{
			if (!mTestMode)
			{
				TDSMain.cu.checkInLicentie(mLicType);
				mLicType = "";
			}
		}
		if(closeParent)
			mParent.CloseSocket(this);
	}

	
	/**
	 * Only the first numberofbytes of the shared read buffer are valid.
	 */
	private void charsReceived(byte[] b,int numberofbytes)
	{
		int i;
		for(i=0;i<numberofbytes;i++)
			charRcv(b[i]);
	}
	
	private void charRcv(byte toReceive)
	{
		try
		{
			// While idle, 0x02 starts a binary frame and is stored. 's' starts a text frame and
			// stores 0x02 in its place, so both forms share the same header layout. Other bytes
			// are ignored.
			if (!recStarted && !mStringRecStarted)
			{
				if(toReceive == 0x02)
				{
					recStarted=true;
					mMessage.add(toReceive);
				}
				else if(toReceive == 's')
				{
					mStringRecStarted=true;
					mMessage.add((byte)0x02);
				}
			}
			else
			{
				if(recStarted)
				{
					// Once the header is complete on a jalrovan connection, each further byte is
					// XORed with mExor, the key set by sendRandomNumber.
					if(mMessage.getHeaderReceived() && mJalrovan)
						mMessage.add(toReceive ^ mExor);
					else
						mMessage.add(toReceive);
				}
				else
				{
					// In text form a comma ends one value, and its digits are parsed as decimal.
					// For example, '2','5','5',',' gives 255, stored as the byte -1. An empty
					// value such as ",," is skipped.
					if(toReceive == ',')
					{
						if (tempStringRecIndex == 0)
						{
							return;
						}
						
						StringBuilder stringBuilder = new StringBuilder();
						
						for (int i = 0; i < tempStringRecIndex; i++) 
						{
							stringBuilder.append((char)tempStringRec[i]);
						}
						
						byte bval = (byte)Integer.parseInt(stringBuilder.toString());
						mMessage.add(bval);
						tempStringRecIndex = 0;
					}
					else
					{
						// A fourth digit resets the index, dropping the digits collected so far
						// along with it.
						if(tempStringRecIndex < tempStringRec.length)
						{
							tempStringRec[tempStringRecIndex] = toReceive;
							tempStringRecIndex++;
							return;
						}
						tempStringRecIndex = 0;
						return;
					}
				}
				
				// Text bytes return above, so a text frame can only complete on a comma.
				if(mMessage.getFirstDataByteReceived())
				{
					if(mMessage.getMessageReceivedCompletely())
					{
						// Unactivated jalrovan connections accept any frame; all others need ChSum
						// to pass.
						if((mJalrovan && !mActivated) || mMessage.ChSum())
						{
							switch(mMessage.getTdsPortCommand())
							{
							case CCTKAL:
								sendAcknowledge();
								break;
								// Command 0x0d is acknowledged. On a jalrovan connection its
								// payload, without the command byte, is handed to the parent;
								// otherwise the socket is closed.
								case 0x0d:
									sendAcknowledge();
									if (mJalrovan)
										mParent.AddSocket(this,mMessage.getData(false));
									else
									{
										TDSMain.cu.log.info("A connection from a JALROVAN product was made on the wrong IP-PORT");
										mClient.close();
										mParent.CloseSocket(this);
									}
									break;
								default:
									OnReport(mMessage);
									break;
							}
						}
						else
							TDSMain.cu.log.warn("Checksum not correct!");

						// After every complete frame, valid or not, the parser returns to idle
						// with a fresh message.
						recStarted=false;
						mStringRecStarted = false;
						mMessage = new GuiReceiveMessage();
					}
				}
			}
        }
        catch(Exception ex)
        {
			// Any exception, such as a non-numeric text value, drops the partial frame and returns
			// the parser to idle.
			recStarted = false;
			mStringRecStarted = false;
			tempStringRecIndex = 0;
			mMessage = new GuiReceiveMessage();
        }
	}
	
	protected void sendAcknowledge()
	{
		// The acknowledge is the single byte 0x0a.
		send(new byte[]{0x0a});
	}
	
	/**
	 * The device and messageType overloads ignore their extra argument and write the raw bytes.
	 */
	protected void send(byte[] tosend,TTDevice device)
	{
		send(tosend);
	}
	
	protected void send(byte[] tosend,byte messageType)
	{
		send(tosend);
	}
	
	/**
	 * Write errors are swallowed, so a failed send leaves no trace.
	 */
	private void send(byte[] tosend)
	{
		try
		{
			outp.write(tosend);
		}
		catch(Exception e){}
	}
	
	/**
	 * Sends command 0x0D with the next activation number in big-endian order. mExor becomes the
	 * XOR of its four bytes: 0x01020304 gives 01^02^03^04 = 0x04.
	 */
	void sendRandomNumber()
	{
		ActivationNr = getNextActivationNumber();
		byte[] tosend = new byte[5];
		tosend[0] = 0x0D;
		tosend[1] = (byte)((ActivationNr & 0xFF000000) >> 24);
		tosend[2] = (byte)((ActivationNr & 0x00FF0000) >> 16);
		tosend[3] = (byte)((ActivationNr & 0x0000FF00) >> 8);
		tosend[4] = (byte)(ActivationNr & 0x000000FF);
		mExor = (byte)(tosend[1] ^ tosend[2] ^ tosend[3] ^ tosend[4]); 
		sendMessageToTDS(tosend,false,null);
	}
	
	void sendLicentie(byte option)
	{
		sendLicentie(option,false);
	}
	
	/**
	 * Byte 0 is command 0x0e and byte 1 the option. With serialNumber, the ASCII serial follows
	 * from index 2. For licence type TDS15102, the array from getAtmosLicBytes has its first two
	 * bytes overwritten, so it must hold at least two. Otherwise only the two header bytes are
	 * sent.
	 */
	void sendLicentie(byte option, boolean serialNumber)
	{
		byte[] tosend;
		if (serialNumber)
		{
			tosend = new byte[TDSMain.cu.mSerieNummer.length()+2];
			try
			{
				System.arraycopy(TDSMain.cu.mSerieNummer.getBytes("ASCII"),0,tosend,2,TDSMain.cu.mSerieNummer.length());
			}
			catch(UnsupportedEncodingException e)
			{
				// If ASCII encoding is unavailable, only the two header bytes are sent.
				tosend = new byte[2];
			}
		}
		else if (mLicType.equals("TDS15102"))
		{
			tosend = TDSMain.cu.mLicManager.getAtmosLicBytes(false);
		}
		else
			tosend = new byte[2];
		tosend[0] = 0x0e;
		
		tosend[1] = option;
		ConnectionCloser mCloser = null;
		// Options 0 and 3 mark the close as caused by this side and schedule it after 10 seconds.
		// Option 1 schedules it after 10000 seconds. Any other option schedules nothing.
		switch(option)
		{
			case 0x0:
			case 0x3:
				forcefullyClosedByDoip = true;
				mCloser = new ConnectionCloser(this,10);
				break;
			case 0x1:
				mCloser = new ConnectionCloser(this,10000);
				break;
		}
		
		if(mCloser != null)
		{
			mCloseThread = new Thread(mCloser,"Connection closer");
			mCloseThread.start();
		}
		sendMessageToTDS(tosend,false,null);
	}

	@Override
	public boolean isConnected(){
		// True while a socket exists and has not been closed.
		if(mClient != null && !mClient.isClosed())
			return true;
		return false;
	}
	
	public void start()
	{
		// Only the first call starts a thread, which is named after the remote address.
		if(mThread == null)
		{
			mThread = new Thread(this,"GUI Connection running: " + mClient.getRemoteSocketAddress());
			mThread.start();
		}
	}

	/**
	 * Closing is left to the parent; ConnectionCloser calls this when its wait ends.
	 */
	public void EndConnection() {
		mParent.CloseSocket(this);
	}
	
	public String getIp()
	{
		if(mClient == null)
			return "No Client";
		if(mClient.getInetAddress() == null)
			return "No IP";
		return mClient.getInetAddress().toString();
	}
	
	public String toString()
	{
		if(mClient == null)
			return "GuiConnection";
		if(mClient.getInetAddress() == null)
			return "Broken GuiConnection: " + isConnected();
		return "Remote-IP=" + mClient.getInetAddress().toString() + " Remote-port=" + mClient.getPort() + " Local-port=" + mClient.getLocalPort();
	}
}
