/*
 * Acts as the GUI-side device for an OPUS touch panel connection. ProcessInput reads the first
 * byte of each incoming packet and acts on it. Some requests are answered directly through the
 * server manager; others become TDSInputMessage objects on the shared input queue, with this
 * object set as their device. Configuration requests and attach requests also remove this object
 * from the server manager's opusDevices collection before queuing. Firmware upgrade progress
 * arrives in CCT_UPDATE_STATE packets, is kept in upgradeStatus and copied into the OPUS
 * interface's InterfaceInfo, which is then pushed as a CCT_INTERFACE_PRORAM_MEM_REPORT. Packets
 * with no OPUS-specific type fall through to GuiDev.ProcessInput.
 */
package be.jalrovan.doip.ethernet;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.devices.GuiDev;
import be.jalrovan.doip.devices.IGuiDevice;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.InterfaceInfo;
import be.jalrovan.doip.interfaces.interfacetypes.opus.OpusInterface;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.doip.queue.TDSOutputMessage;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import be.jalrovan.javahelperclasses.UByte;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OpusGuiDev extends GuiDev implements IGuiDevice
{
	//region Fields
	private byte version = 1;  // version number of opus2.down file
	/**
	 * Filled by buildOpusMappings on the first request if it is empty. Once it holds entries it is
	 * returned as is and not rebuilt by this class, so interfaces added later are not listed.
	 */
	private List<OpusMapping> availableOpusMappings = new ArrayList<>(); // Mappings to send as JSON to TouchPanels
	private long configurationTimestamp;
	/**
	 * Starts at 0 and goes back to 0 when a configuration is attached.
	 */
	private byte upgradeStatus = 0x0; // 0x0 none; 0x1 Starting; 0x2 Start upgrading; 0x3 Uploading; 0x0A Uploading; 0x0B Uploaded;
	//endregion

	public OpusGuiDev(String dname, short dnbr, boolean tt, int key)
	{
		super(dname, dnbr, tt, key);
	}

	public OpusGuiDev(String dname, short dnbr, boolean tt, int key, List<OpusMapping> mappings)
	{
		super(dname, dnbr, tt, key);
		this.availableOpusMappings = mappings;
	}

	@Override
	protected void processFunctionSet(byte cen, byte fnc, short ld, byte[] data)
	{
		// Function 14 packets carry the device number in byte 5 rather than in ld. For data
		// [d0..d6] the call passes ld = d5, read unsigned (0..255), with data [d0,d1,d2,d3,d4,d6].
		// Longer arrays keep bytes 6 onward in place and lose their last byte.
		if (fnc == 14)
		{
			// At least 7 bytes are needed because bytes 5 and 6 are read below.
			if (data.length < 7)
			{
				TDSMain.cu.log.warn("Received invalid message body for function set of OPUS");
				return;
			}

			byte[] newData = new byte[data.length - 1];

			System.arraycopy(data, 0, newData, 0, data.length - 1);

			newData[5] = data[6];
			super.processFunctionSet(cen, fnc, (short) (data[5] & 0xff), newData);
		}
		else
		{
			super.processFunctionSet(cen, fnc, ld, data);
		}
	}

	@Override
	public void ProcessInput(byte[] data)
	{
		if (data.length == 0)
		{
			TDSMain.cu.log.warn("Received bad message over GUI connection: couldn't determine message type");
			return;
		}

		if (data[0] == TDSConnection.CCT_OPUS_GET_AVAILABLE_CONFIGS) // Send available opus mappings
		{
			try
			{
				// The JSON array of mappings is sent with command -13; if serialising or pushing
				// fails, the error is logged and nothing is sent.
				TDSMain.cu.mServerMan.push(
						new TDSOutputMessage((byte) -13, this, TDSConnection.CCT_OPUS_GET_AVAILABLE_CONFIGS,
								getOpusConfigurationsMessage()));
			}
			catch (Exception ex)
			{
				TDSMain.cu.log.error("Unable to write message", ex);
			}
		}
		else if (data[0] == TDSConnection.CCT_OPUS_GET_CONFIG) // Configuration request for the given interface
		{
			if (data.length < 4)
			{
				TDSMain.cu.log.warn("Received invalid message body for CCT_OPUS_GET_CONFIG of OPUS");
				return;
			}

			// Bytes 1-3 give the bus address of the OPUS interface. The request is queued with an
			// empty body for the input-queue consumer to answer.
			TDSInputMessage newMessage = new TDSInputMessage(new BusAddress(data[1], data[2], data[3]), TDSConnection.CCT_OPUS_GET_CONFIG, new byte[]{});

			newMessage.device = OpusGuiDev.this;

			TDSMain.cu.mServerMan.opusDevices.remove(OpusGuiDev.this);

			TDSMain.cu.inputQueue.push(newMessage);
		}
		else if (data[0] == TDSConnection.CCT_GROUP_DEVICE_SUBSCRIBE) // Subscribe to a list of devices
		{
			// Records are 5 bytes long and start at index 1; a trailing partial record is ignored.
			// For an 11-byte packet, i takes 1 and then 6, giving two records, and stops at 11
			// because 16 > 11.
			int i = 1;

			while (i + 5 <= data.length)
			{
				// Index 0 is left zero, and the record is copied into indices 1-5 before being
				// passed to processCctSubscribe.
				byte[] singleSubscriptionMessage = new byte[6];

				singleSubscriptionMessage[1] = data[i];     //cen
				singleSubscriptionMessage[2] = data[i + 1]; //fnc
				singleSubscriptionMessage[3] = data[i + 2]; //hi byte devicenumber
				singleSubscriptionMessage[4] = data[i + 3]; //lo byte devicenumber
				singleSubscriptionMessage[5] = data[i + 4];

				i = i + 5;

				processCctSubscribe(singleSubscriptionMessage);
			}
		}
		else if (data[0] == TDSConnection.CCT_OPUS_HANDSHAKE) // Receive version number of opus2.down file
		{
			if (data.length < 2)
			{
				TDSMain.cu.log.warn("Received invalid message body for CCT_OPUS_HANDSHAKE of OPUS");
				return;
			}

			this.version = data[1];
		}
		else if (data[0] == TDSConnection.CCT_UPDATE_STATE)  // New firmware progress
		{
			// Status 0x3 needs 18 bytes: command, status, then two 8-byte counts at offsets 2 and
			// 10.
			if (data.length < 2 || (data[1] == 0x3 && data.length < 18))
			{
				TDSMain.cu.log.warn("Received invalid message body for CCT_UPDATE_STATE of OPUS");
				return;
			}

			upgradeStatus = data[1];

			// Status 0 is stored, but no report is pushed.
			if(upgradeStatus == 0)
			{
				return;
			}

			InterfaceInfo info = ((OpusInterface) getInterface()).getInterfaceInfo();

			// Statuses other than those listed still push a report, with the InterfaceInfo left as
			// it was.
			switch(upgradeStatus)
			{
				case 0x1:
				case 0x2:
					info.setMemoryProgressStatus((byte) 1);
					break;

				case 0x3:   // Uploading with MemoryTransferInfo
					byte[] bytesDownloaded = new byte[8];
					byte[] contentLength = new byte[8];

					System.arraycopy(data, 2, bytesDownloaded, 0, 8);
					System.arraycopy(data, 10, contentLength, 0, 8);

					info.setMemoryProgressStatus((byte) 1);

					// UByte.ByteArrayToLong decodes the two 8-byte counts, and the results are
					// stored as ints in InterfaceInfo.
					long totalBytesSent = UByte.ByteArrayToLong(bytesDownloaded);
					long totalBytesToSend = UByte.ByteArrayToLong(contentLength);

					info.setTotalMemoryDataSent((int) totalBytesSent);
					info.setTotalMemoryDataToSend((int) totalBytesToSend);
					break;

				case 0x0A:   // Uploading
					info.setMemoryProgressStatus((byte) 2);
					break;

				case 0x0B:   // Uploaded new firmware to OPUS
					info.setMemoryProgressStatus((byte) 3);
					break;
			}

			TDSMain.cu.mServerMan.push(new TDSOutputMessage(TDSConnection.CCT_INTERFACE_PRORAM_MEM_REPORT, info, null, null));

		}
		else if (data[0] == TDSConnection.CCT_OPUS_ATTACH_CONFIG) // Attach OPUS configuration to interface
		{
			if (data.length < 4)
			{
				TDSMain.cu.log.warn("Received invalid message body for CCT_OPUS_ATTACH_CONFIG of OPUS");
				return;
			}

			// Everything after the command byte and the 3 address bytes becomes the message body,
			// so a 4-byte packet gives an empty body.
			byte[] messageData = new byte[data.length-4];
			System.arraycopy(data, 4, messageData, 0, data.length-4);

			TDSInputMessage newMessage = new TDSInputMessage(new BusAddress(data[1], data[2], data[3]), TDSConnection.CCT_OPUS_ATTACH_CONFIG, messageData);

			newMessage.device = OpusGuiDev.this;

			TDSMain.cu.mServerMan.opusDevices.remove(OpusGuiDev.this);

			TDSMain.cu.inputQueue.push(newMessage);

			// Attaching a configuration ends any upgrade in progress: the status returns to 0, and
			// a report with progress status 0 is pushed.
			if(upgradeStatus != 0)
			{
				upgradeStatus = 0x0;

				InterfaceInfo info = ((OpusInterface) getInterface()).getInterfaceInfo();
				info.setMemoryProgressStatus((byte) 0);
				TDSMain.cu.mServerMan.push(new TDSOutputMessage(TDSConnection.CCT_INTERFACE_PRORAM_MEM_REPORT, info, null, null));
			}

		}
		else if (data[0] == TDSConnection.CCT_INTERFACE_LOG) // logging
		{
			if (data.length < 5)
			{
				TDSMain.cu.log.warn("Received invalid message body for CCT_INTERFACE_LOG of OPUS");
				return;
			}

			// Byte 1 is the log level, bytes 2-4 are the sender's bus address, and the rest is
			// UTF-8 text. Levels 0 to 4 map to debug, info, warn, error and critical. Any other
			// level, and any decoding error, is dropped without logging.
			BusAddress opusAddress = new BusAddress(data[2], data[3], data[4]);
			byte[] message = new byte[data.length - 5];
			System.arraycopy(data, 5, message, 0, data.length - 5);

			try
			{
				String messageAsString = new String(message, "UTF-8");

				if (data[1] == 0)
				{
					TDSMain.cu.log.debug(opusAddress.GetLogString() + ";" + messageAsString);
				}

				else if (data[1] == 1)
				{
					TDSMain.cu.log.info(opusAddress.GetLogString() + ";" + messageAsString);
				}

				else if (data[1] == 2)
				{
					TDSMain.cu.log.warn(opusAddress.GetLogString() + ";" + messageAsString);
				}

				else if (data[1] == 3)
				{
					TDSMain.cu.log.error(opusAddress.GetLogString() + ";" + messageAsString);
				}

				else if (data[1] == 4)
				{
					TDSMain.cu.log.critical(opusAddress.GetLogString() + ";" + messageAsString);
				}
			}
			catch (Exception ignored)
			{
			}
		}
		else if (data[0] == TDSConnection.CCT_BUSCOMMAND)
		{
			if(data.length < 6)
			{
				TDSMain.cu.log.warn("Received invalid message body for CCT_BUSCOMMAND of OPUS");
				return;
			}

			// The 6-byte minimum guarantees at least one body byte. Byte 1 becomes the message
			// command and bytes 2-4 the bus address.
			byte[] body = new byte[data.length - 5]; // Remove 5 header bytes
			System.arraycopy(data, 5, body, 0, data.length - 5);

			TDSInputMessage newMessage = new TDSInputMessage(new BusAddress(data[2], data[3], data[4]), data[1], body);
			newMessage.device = OpusGuiDev.this;

			TDSMain.cu.inputQueue.push(newMessage);
		}
		else
		{
			super.ProcessInput(data);
		}
	}

	private byte[] getOpusConfigurationsMessage() throws IOException
	{
		// Get all available OpusMappings
		// Serialize to JSON

		JsonFactory jasonFactory = new JsonFactory();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		JsonGenerator generator = jasonFactory.createGenerator(output);
		generator.writeStartArray();

		// Each mapping writes itself as one array element, so the result is a JSON array of
		// address and name objects.
		for (OpusMapping mapping : getAvailableOpusMappings())
		{
			mapping.writeToJsonGenerator(generator);
		}

		generator.writeEndArray();

		// Closing the generator flushes its buffered output into the byte stream, so the bytes
		// must be read only after this call.
		generator.close();

		return output.toByteArray();
	}

	private List<OpusMapping> getAvailableOpusMappings()
	{
		if (availableOpusMappings.isEmpty())
		{
			buildOpusMappings();
		}

		return availableOpusMappings;
	}

	private void buildOpusMappings()
	{
		// Only OpusInterface entries among the registered interfaces are listed, each with its
		// address and configuration name. If none are present, the list stays empty and the scan
		// runs again on the next request.
		for (final Object unknownInterface : TDSMain.cu.interfaces.values())
		{
			if (!(unknownInterface instanceof OpusInterface))
			{
				continue;
			}

			OpusInterface opus = (OpusInterface) unknownInterface;

			availableOpusMappings.add(new OpusMapping(opus.getAddress(), opus.getConfigurationName()));
		}
	}

	@Override
	protected void processDeviceGet(byte cen, byte fnc, short ld)
	{
		TTDevice actDev = TDSMain.cu.getDevice(cen, fnc, ld);

		if (actDev == null)
		{
			TDSMain.cu.log.warn("GUI GET Device not found fnc = " + fnc + ", nr = " + ld);
			// The unknown device is echoed back as cen, fnc and ld split big-endian; for example,
			// ld 0x0102 gives the bytes 0x01, 0x02.
			TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte)-15, this, Actions.GUI_UNKNOWN_DEVICE, new byte[] { cen, fnc, (byte)((ld & 0xff00) >> 8), (byte)(ld & 0xff)}));
			return;
		}

		// Without a GUI connection there is no activation number to send, so the request is
		// dropped.
		if (mGuiConnection == null)
		{
			return;
		}

		// Devices with function 54 are answered with command byte 0 and all others with -1. Both
		// answers carry this connection's activation number.
		if (actDev.adr.function == 54)
		{
			TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte)-15, actDev, (byte)0, UByte.IntToByteArray(mGuiConnection.ActivationNr)));
		}
		else
		{
			TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte)-15, actDev, (byte)-1, UByte.IntToByteArray(mGuiConnection.ActivationNr)));
		}
	}

	@Override
	public void sendMessage(byte cmd, byte[] data)
	{
		// Puts the command byte in front of the payload, so cmd 0x25 with {1} gives {0x25, 1}, and
		// sends the result with message type 0.
		byte[] wrapper = new byte[data.length + 1];
		wrapper[0] = cmd;

		System.arraycopy(data, 0, wrapper, 1, data.length);

		mGuiConnection.sendMessageToTDS(wrapper, (byte) 0x0);
	}

	//region Getters
	public byte getVersion()
	{
		return version;
	}
	public byte getUpgradeStatus()
	{
		return upgradeStatus;
	}
	//endregion

	@Override
	public String getInterfaceTypeIdentifier()
	{
		return "12070";
	}
}
