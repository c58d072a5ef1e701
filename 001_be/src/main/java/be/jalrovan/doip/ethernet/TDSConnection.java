/*
 * Abstract base for a client connection to the server. It defines the one-byte message type codes
 * and license constants, frames outgoing payloads with a length, an optional XOR and a checksum,
 * and routes incoming reports. Subclasses supply the transport through send, sendAcknowledge and
 * the close methods. Until mActivated is set, only keep-alive packets are accepted. After that,
 * reports go straight to the attached GuiDev when there is no bus address, or to the shared input
 * queue otherwise.
 */
package be.jalrovan.doip.ethernet;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.GuiDev;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.javahelperclasses.UByte;

public abstract class TDSConnection
{
	protected boolean isClosed;

	//region Message types
	public static final byte CCTRLM = 0;
	public static final byte CCT_SUBSCRIBE = 3;
	public static final byte CCT_DynamicMessage = 4;        // TTDevice to binary message
	public static final byte CCTAIT = 5;				    // Get TTDevice from binary message
	public static final byte CCT_FunctionGet = 6;			// Get TTDevice by Function and Number
	public static final byte CCT_FunctionSet = 7;			// Set TTDevice by Function and Number
	public static final byte CCT_FunctionGroupGet = 9;		// Get TTDevice by Function and Group
	public static final byte CCTEOR = 0x10;
	public static final byte CCTKAL = 0x0B;                 // Keep-Alive
	public static final byte CCTLOG = 0x0C;
	public static final byte CCTSIG = 0x0D;				    // Return Signature
	public static final byte CCTLIC = 0x0E;				    // Return GUI license
	public static final byte CCTDO = 0x0F;
	public static final byte CCTSD = 0x11;				    // Server Disconnect
	public static final byte CCT_UpgradeInterface = 0x12;
	public static final byte CCT_ChartRequest = 0x13;
	public static final byte CCTACC = 0x14;				    // Accessories
	public static final byte CCTSETSIMCHARTDATA = 0x15;
	public static final byte CCT_InterfaceMessage = 0x16;
	public static final byte CCT_CLOUD_STATUS = 0x17;
	public static final byte CCT_InterfaceListMessage = 0x18;
	public static final byte CCT_ACCESS_LOG = 0x19;
	public static final byte CCT_SUBSCRIBE_INTERFACE = 0x20;
	public static final byte CCT_InterfaceRawMessage = 0x21;
	public static final byte CCT_OPUS_GET_FAVORITS = 0x22;
	public static final byte CCT_OPUS_UPDATE_FAVORITS = 0x23;
	public static final byte CCT_GROUP_DEVICE_SUBSCRIBE = 0x28;
	public static final byte CCT_INTERFACE_LOG = 0x24;
	public static final byte CCT_OPUS_HANDSHAKE = 0x25; // Get version number of opus2.down file
	public static final byte CCT_OPUS_START_UPDATE = 0x26; // Start updating opus gui
	public static final byte CCT_OPUS_GET_AVAILABLE_CONFIGS = 0x27; // Get available opus mappings
	/**
	 * The (byte) casts are needed because values above 0x7F do not fit a signed byte literal; 0x89
	 * is stored as -119.
	 */
	public static final byte CCT_OPUS_GET_CONFIG = (byte)0x89; // Get info of active opus2.down file
	public static final byte CCT_OPUS_ATTACH_CONFIG = (byte)0x90; // Attach OPUS configuration to interface
	public static final byte CCT_UPDATE_STATE = (byte)0x91; //New firmware progress
	public static final byte CCT_SHOW_CAMERA = (byte)0x92; //Show camera database
	public static final byte CCT_SHOW_CAMERA_AND_START_RECORDING = (byte)0x93; //Show camera database and start recording
	public static final byte CCT_DISPLAY_POWER = (byte)0x94; //Set Display Screen
	public static final byte CCT_BUSCOMMAND = (byte)0x95;
	public static final byte CCT_UPDATE_APP = (byte)0xF4; // Send new APK to GUI
	public static final byte CCT_INTERFACE_PRORAM_MEM_REPORT = (byte)0x86; // Report interface progress report.
	//endregion

	//region License Types
	public static final byte LIC_NO		= 0;
	public static final byte LIC_TEST	= 1;
	public static final byte LIC_FULL	= 2;
	public static final byte LIC_SNERR	= 3;
	public static final byte LIC_EXTRA	= 4;
	//endregion

	//region License
	public static final String LICENSE_ISGUI		= "TDS15101";
	public static final String LICENSE_ATMOS		= "TDS15102";
	public static final String LICENSE_CLOUD		= "CLOUD";
	//endregion

	public BusAddress mBusAddress;
	public GuiDev mGuiDev = null;
	public String mLicType = "";
	public boolean mJalrovan = false;
	public boolean mTestMode = false;
	public int ActivationNr = 0;
	public int mKey = 0;

	protected boolean mActivated = false;
	/**
	 * XOR key applied to the payload and checksum when mJalrovan and exor are both set;
	 * keep-alives are matched both plain and XORed with it.
	 */
	protected byte mExor = 0;
	protected ServerManager mParent;
	/**
	 * Default exor flag used by the sendMessageToTDS overloads that take no explicit flag.
	 */
	protected boolean exorMessages;

	public TDSConnection(ServerManager parent, boolean exorMessages)
	{
		this.mParent = parent;
		this.exorMessages = exorMessages;
	}

	protected void OnReport(GuiReceiveMessage message)
	{
		// Every report is acknowledged first, even one that then closes the connection.
		sendAcknowledge();

		// An activated connection passes the report on: to mGuiDev directly when mBusAddress is
		// null, or else to the input queue with command -15.
		if (mActivated)
		{
			TDSInputMessage mess = new TDSInputMessage(this.mBusAddress, (byte)-15, message.getData(true));

			if (mBusAddress == null)
			{
				// hier wordt ProcessInput van GUI opgeroepen
				mGuiDev.ProcessInput(message.getData(true));
			}
			else
			{
				TDSMain.cu.inputQueue.push(mess);
			}
		}
		else
		{
			// Before activation only CCTKAL is allowed, accepted either raw or XORed with mExor;
			// anything else ends the connection.
			if ((message.getTdsPortCommand() == (CCTKAL))|| (message.getTdsPortCommand() == (CCTKAL ^ mExor)))
			{
				// Keep-alive messages are tolerated before activation
			}
			else
			{
				TDSMain.cu.log.info("Received data on JALROVAN connection from a non JALROVAN program, connection will be closed. " + this.toString());
				this.EndConnection();
			}
		}
	}

	protected int getNextActivationNumber()
	{
		boolean gnas = false;
		double r = 0;

		do
		{
			gnas = false;
			// Draws a value from 0 to 999999 and retries until it is neither 0 nor already used in
			// the parent, so the result is never 0, the field's default.
			r = Math.random() * 1000000;

			if (mParent.ActivationNrExists((int) r))
			{
				gnas = true;
			}
			if ((int) r == 0)
			{
				gnas = true;
			}
		}
		while (gnas);

		return (int) r;
	}

	final int sendMessageToTDS(byte[] bytes){
		// A null argument here selects the TTDevice overload, because the byte overload cannot
		// take null. The message is therefore sent with exorMessages and no device.
		return sendMessageToTDS(bytes, null);
	}

	public final int sendMessageToTDS(byte[] bytes, byte messageType){

		byte[] tosend = prepareMessage(bytes, exorMessages);

		if(tosend != null){
			this.send(tosend, messageType);
			return 0;
		}else{
			return -1;
		}
	}

	final int sendMessageToTDS(byte[] bytes, TTDevice device){
		return sendMessageToTDS(bytes, exorMessages, device);
	}

	final int sendMessageToTDS(byte[] bytes, boolean exor, TTDevice device)
	{
		byte[] tosend = prepareMessage(bytes, exor);

		if(tosend != null){
			this.send(tosend, device);
			return 0;
		}else{
			return -1;
		}
	}

	private byte[] prepareMessage(byte[] bytes, boolean exor){
		try
		{
			// For ISGUI connections, payloads over 45 bytes are cut to their first 45 unless
			// mGuiDev is subscribed to 119.
			if (mLicType.equals(LICENSE_ISGUI) && bytes.length > 45 &&
					mGuiDev != null && !mGuiDev.isSubscribedTo((byte) 119))
			{
				byte[] b = new byte[45];
				System.arraycopy(bytes, 0, b, 0, 45);
				bytes = b;
			}

			int i;
			int overheadCount = 2;
			// The checksum starts at 2, the value of the 0x02 start byte, and adds every following
			// header byte and each payload byte before XOR. Only the low 8 bits are kept.
			int ChSum = 2;

			// Payloads of 250 bytes or more use a 4-byte header: 0x02, the marker 0xFF, then a
			// 2-byte length. Shorter payloads use 0x02 and a one-byte length. The length counts
			// payload plus header but not the checksum byte.
			if (bytes.length >= 250)
			{
				overheadCount = 4;
			}

			int lengte = bytes.length + overheadCount;
			byte[] tosend = new byte[lengte + 1];
			tosend[0] = 0x02;

			if (bytes.length >= 250)
			{
				tosend[1] = (byte)0xFF;
				UByte.AddShortToByteArray((short)lengte, tosend, 2);

				// Header bytes are added as signed values, so the 0xFF marker contributes -1.
				for (i = 1; i < 4; i++)
				{
					ChSum += tosend[i];
				}
			}
			else
			{
				tosend[1] = (byte)lengte;
				ChSum += lengte;
			}

			// Worked short frame: payload {1,2,3} gives lengte 5 and the frame
			// {0x02,0x05,1,2,3,0x0D}, since 2+5+1+2+3 = 13.
			for (i = 0; i < lengte - overheadCount; i++)
			{
				if (mJalrovan && exor)
				{
					tosend[overheadCount + i] = (byte)(bytes[i] ^ mExor);
				}
				else
				{
					tosend[overheadCount + i] = bytes[i];
				}

				// The sum uses the payload before XOR, and the checksum itself is XORed below.
				ChSum += bytes[i];
			}

			if (mJalrovan && exor)
			{
				tosend[lengte] = (byte)(ChSum ^ mExor);
			}
			else
			{
				tosend[lengte] = (byte)ChSum;
			}

			return tosend;
		}
		catch (Exception e)
		{
			// Any failure yields null, which sendMessageToTDS turns into -1 without sending
			// anything.
			return null;
		}
	}

	protected abstract void send(byte[] bytes, TTDevice device);

	protected abstract void send(byte[] bytes, byte messageType);

	public abstract void EndConnection();

	protected abstract void sendAcknowledge();

	protected abstract void closeInternal();

	public abstract void closeClient(boolean closeNotifier);
	public abstract boolean isConnected();

	public abstract String toString();

	public void printConnectionDetails()
	{
		// Prints only when debug mode is on.
		if(!TDSMain.cu.DEBUG)
		{
			return;
		}

		TDSMain.cu.log.debug("----------Printing TDS connection----------");
		TDSMain.cu.log.debug("Connection type: " + mLicType);
		TDSMain.cu.log.debug("Activated: " + mActivated);

		if(mGuiDev == null)
		{
			TDSMain.cu.log.debug("Device is null");
		}
		else
		{
			mGuiDev.printDeviceDetails();
		}

		TDSMain.cu.log.debug("----------End TDS connection----------");
	}
}
