/*
 * Handles a GUI client as a device on the bus. ProcessInput reads the command byte at index 0 of
 * each frame from the GUI and passes the frame to a handler. The handlers look devices, busses and
 * interfaces up through TDSMain.cu, build function sets, forward raw or Prosoft interface
 * messages, and queue replies as TDSOutputMessage objects on mServerMan. Each GUI keeps two
 * subscription lists, one of function and device subscriptions and one of interface message types,
 * which other code reads through isSubscribedTo and isSubscribedToInterfaceMessage. mGuiConnection
 * starts as null and must be set before handlers that read its ActivationNr are reached.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.charts.ChartRequestHandler;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.GenCons;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.ExtFncSet;
import be.jalrovan.doip.devices.functionset.OptFncSet;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.sensors.PulseSensor;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.ethernet.TDSConnection;
import be.jalrovan.doip.ethernet.cloud.subscription.DeviceSubscription;
import be.jalrovan.doip.ethernet.cloud.subscription.FunctionSubscription;
import be.jalrovan.doip.ethernet.cloud.subscription.Subscription;
import be.jalrovan.doip.ethernet.cloud.subscription.SubscriptionPool;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.interfaces.InterfaceInfo;
import be.jalrovan.doip.interfaces.outputhandlers.ProsoftOutputMessageHandler;
import be.jalrovan.doip.queue.TDSBus;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.timezone.GregorianCalendar;
import be.jalrovan.javahelperclasses.UByte;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class GuiDev extends TTDevice {
	/**
	 * Set from outside after construction. Its ActivationNr is sent back with device states and
	 * OPUS config requests.
	 */
	public TDSConnection mGuiConnection;
	
	/**
	 * Key of this GUI, sent as four bytes from IntToByteArray whenever access attempts are
	 * reported for function -54.
	 */
	public int mKey;
	/**
	 * Function and device subscriptions of this GUI, kept in a TreeSet and filled by
	 * processCctSubscribe. A device is reported when it has its own device subscription or a
	 * subscription to its whole function.
	 */
	private Set<Subscription> subscriptions;
	/**
	 * Taken from the tt constructor argument. It lets settings 21 and 22 on function 20 be offered
	 * to the sensor first, and it is shown in printDeviceDetails.
	 */
	private boolean mJalrovan = false;
	
	private static final long INTERFACE_SEARCH_SLEEP = 100L;

	/**
	 * Interface message types this GUI wants. Every access is synchronized on the list itself
	 * because other threads may query it while frames are processed.
	 */
	private List<Byte> interfaceMessageSubscriptions;

	/**
	 * The GUI gets address central 0, type GUI and number dnbr. It starts with state -1 and error
	 * 0, and has no connection until mGuiConnection is assigned.
	 */
	public GuiDev(String dname, short dnbr, boolean tt, int key) {
		super(dname, new TTAddress((byte) 0, TTDevs.GUI, dnbr));
		subscriptions = new TreeSet<>();
		interfaceMessageSubscriptions = new ArrayList<>();
		mGuiConnection = null;
		mKey = key;
		mJalrovan = tt;
		setState((byte) -1);
		setError((byte) 0);
	}
	
	/**
	 * The first switch handles frames that have their own layout and returns. Every other frame
	 * must have at least 3 bytes and falls through to the second switch, with central in byte 1
	 * and function in byte 2.
	 */
	public void ProcessInput(byte[] data) {
		if (data.length == 0) {
			TDSMain.cu.log.warn("Received bad message over GUI connection: couldn't determine message type");
			return;
		}
		
		byte cctcmd = data[0];
		switch (cctcmd) {
		case TDSConnection.CCT_SUBSCRIBE:
		case TDSConnection.CCTAIT:
			processOldInput(data);
			return;
		case TDSConnection.CCTKAL:
			// CCTKAL frames carry nothing to act on and are dropped.
			return;
		case TDSConnection.CCT_SUBSCRIBE_INTERFACE:
			processInterfaceSubscription(data);
			return;
		case TDSConnection.CCT_CLOUD_STATUS:
			this.processCloudStatusRequest(data);
			return;
		case TDSConnection.CCT_GROUP_DEVICE_SUBSCRIBE:
			// Records of 5 bytes follow the command byte. Each record is copied to indexes 1 to 5
			// of a 6-byte frame so that it takes the device branch of processCctSubscribe.
			// Example: length 11 gives records at 1..5 and 6..10; startIndex then reaches 11, 11+5
			// exceeds 11, and the loop stops, so a short trailing record is ignored.
			int startIndex = 1;
			while (startIndex + 5 <= data.length) {
				byte[] singleSubscriptionMessage = new byte[6];
				singleSubscriptionMessage[1] = data[startIndex++];
				singleSubscriptionMessage[2] = data[startIndex++];
				singleSubscriptionMessage[3] = data[startIndex++];
				singleSubscriptionMessage[4] = data[startIndex++];
				singleSubscriptionMessage[5] = data[startIndex++];
				processCctSubscribe(singleSubscriptionMessage);
			}
			return;
		/*
		 * Mimimum length 3
		 */
		default:
			if (data.length < 3) {
				TDSMain.cu.log.warn("Received bad message over GUI connection: message too short");
				return;
			}
			break;
		}
		
		byte cen = data[1];
		byte fnc = data[2];
		short ld = 0;
		
		// Function 6 is handled as 103 by every command below, so it takes the 40/103 branch of
		// processFunctionSet.
		if (fnc == 6) {
			fnc = 103;
		}
		
		// These three commands carry a 2-byte device number in bytes 3 and 4, so they need at
		// least 5 bytes before ld is read.
		if (cctcmd == TDSConnection.CCT_FunctionGet 
				|| cctcmd == TDSConnection.CCT_FunctionSet
				|| cctcmd == TDSConnection.CCT_ChartRequest
		) {
			if (data.length < 5) {
				TDSMain.cu.log.warn("Received bad message over GUI connection: message too short");
				return;
			}
			ld = UByte.BytesToShort(data[3], data[4]);
		}

		switch (cctcmd) {
		case TDSConnection.CCT_OPUS_GET_CONFIG:
		case TDSConnection.CCT_OPUS_GET_AVAILABLE_CONFIGS:
			// Replies with action -119 and the activation number of this GUI's connection.
			TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -15, null,
					(byte) -119, UByte.IntToByteArray(mGuiConnection.ActivationNr)));
			break;
		case TDSConnection.CCT_FunctionGet:  // SingleGet zonder fset
			// A single get must be exactly 5 bytes long; longer frames are dropped silently.
			if (data.length != 5)
				return;
			processGet(cen, fnc, ld);
			break;
		case TDSConnection.CCT_FunctionSet:  // CCTSEL		
			//  cen, fnc, JADDR
			//  H00 = CCT, H01 T/ALL, T/ALL  H02 to H03 secl
			//  H05 Zin H06 level H07 MAC H08 MAC H09 MAC
			processFunctionSet(cen, fnc, ld, data);
			break;
			
		case TDSConnection.CCT_FunctionGroupGet:
			processGroupGet(cen, fnc, data);
			break;
		case TDSConnection.CCT_InterfaceMessage:
			processInterfaceMessage(data);
			break;
		case TDSConnection.CCT_InterfaceRawMessage:
			processRawInterfaceMessage(data);
            break;
		case TDSConnection.CCT_DynamicMessage:
			processDynamicMessge(cen, data);
			break;
		case TDSConnection.CCT_OPUS_START_UPDATE:
			if (data.length < 4) {
				TDSMain.cu.log.warn("Received bad message over GUI connection: message too short");
				return;
			}
			// As in the interface messages below, byte 1 (the central) is passed last.
			BusAddress address = new BusAddress(data[2], data[3], data[1]);
			TDSMain.cu.log.info("Received request to start updating opus on adress " + address.GetLogString());
			TDSMain.cu.mServerMan.push(new TDSOutputMessage(TDSMain.cu.getInterface(address), (byte) -12, (byte) 0));
			break;
		case TDSConnection.CCT_UpgradeInterface:
			processInterfaceUpgradeMessage(data);
			break;
		case TDSConnection.CCT_ChartRequest:  // CCT chartdata
			chartRequest(cen, fnc, ld, data);
			break;
		case TDSConnection.CCTSETSIMCHARTDATA:
			processSimChartData(cen, fnc, ld, data);
			break;
		}
	}
	
	/**
	 * Checks whether this GUI asked for interface messages of the given type. The byte is boxed to
	 * Byte for the lookup.
	 */
	public boolean isSubscribedToInterfaceMessage(byte interfaceMessageType) {
		synchronized (interfaceMessageSubscriptions) {
			return interfaceMessageSubscriptions.contains(interfaceMessageType);
		}
	}

	/**
	 * Byte 1 is the action: 0 removes the type, 1 adds it, and any other value changes nothing.
	 * Byte 2 is the message type. The contains check keeps each type in the list once.
	 */
	private void processInterfaceSubscription(byte[] data) {
		if (data.length < 3) {
			TDSMain.cu.log.warn("Received invalid interface subscription. length required=3, message length=" + data.length +"for gui device " + getName() );
			return;
		}
		byte action = data[1];
		byte messageType = data[2];
		
		synchronized (interfaceMessageSubscriptions) {
			if (action == 0) {
				if (interfaceMessageSubscriptions.contains(messageType)) {
					// Byte.valueOf makes List.remove(Object) the chosen overload. A plain byte
					// would widen to int and call remove(int index) instead.
					interfaceMessageSubscriptions.remove(Byte.valueOf(messageType));
				}
			}
			else if (action == 0x01) {
				if (!interfaceMessageSubscriptions.contains(messageType)) {
					interfaceMessageSubscriptions.add(Byte.valueOf(messageType));
				}
			}
		}
	}

	/**
	 * Copies the cloud connector's report behind a one-byte CCT_CLOUD_STATUS header and sends it
	 * to this GUI only. Example: a 3-byte report becomes a 4-byte frame.
	 */
	private void processCloudStatusRequest(byte[] data) {
		byte[] result = TDSMain.cu.mCloudConnector.getCloudConnectionStatusReport();
		byte[] tosend = new byte[result.length + 1];
		tosend[0] = TDSConnection.CCT_CLOUD_STATUS;
		System.arraycopy(result, 0, tosend, 1, result.length);
		TDSMain.cu.mServerMan
				.push(new TDSOutputMessage((byte) -116, null, this, tosend));
	}

	/**
	 * Bytes 1 to 3 give central, bus and interface. Bus 5 is ethernet and gets a single -12
	 * message. Other busses also need bytes 4 and 5, the upgrade value.
	 */
	private void processInterfaceUpgradeMessage(byte[] data) {
		if (data.length < 4) {
			TDSMain.cu.log.warn("Received invalid interface upgrade message, length = " + data.length);
			return;
		}
		BusAddress address = new BusAddress(data[2], data[3], data[1]);
		Interface interf = (Interface) TDSMain.cu.interfaces.get(address);
		if (data[2] == 5) {   //ethernet
			TDSMain.cu.mServerMan.push(new TDSOutputMessage(interf, (byte) -12, (byte) 0));
		} else {
			// Non-ethernet upgrades need 6 bytes, a configured interface, a present bus, and an
			// interface index below that bus's interfaceInfos length; checked before either array
			// is indexed.
			if (data.length < 6 || interf == null || !isValidBusIndex(data[2]) || TDSMain.cu.busses[data[2]] == null
					|| UByte.ByteToShort(data[3]) >= TDSMain.cu.busses[data[2]].listener.interfaceInfos.length) {
				TDSMain.cu.log.warn("Received invalid interface upgrade message for bus " + data[2]);
				return;
			}
			// The pair data[4],data[5] is stored as the interface's upgrading value, and is then
			// sent to the interface with the two bytes in the reverse order, data[5] first.
			TDSMain.cu.busses[data[2]].listener.interfaceInfos[UByte.ByteToShort(data[3])].upgrading = UByte.BytesToShort(data[4], data[5]);
			interf.sendMessage((byte) -119, new byte[] {data[5], data[4] });
		}
	}

	/**
	 * Everything from index 4 onward is the payload passed to the Prosoft handler. A frame of 4
	 * bytes or fewer has no payload and is dropped.
	 */
	private void processInterfaceMessage(byte[] data) {
		int length = data.length-4;
		if (length <= 0) return;
		BusAddress address = new BusAddress(data[2], data[3], data[1]);
		TDSMain.cu.log.debug("PROSOFT command:  to Interface " + new BusAddress(data[2], data[3], data[1]).toString() + ", data length = " + length);
		byte[] d = new byte[length];
		System.arraycopy(data, 4, d, 0, d.length);
		ProsoftOutputMessageHandler.getInstance().sendProsoftMessageToInterface(address, d);
	}
	/**
	 * Byte 4 is the bus command and bytes from index 5 are its data. With exactly 5 bytes, d stays
	 * null and the command is sent without data. The message is sent only if an interface is
	 * configured at the address.
	 */
	private void processRawInterfaceMessage(byte[] data) {
		if (data.length-5 < 0 ) {
			TDSMain.cu.log.warn("PROSOFT:  to Interface " + "invalid message, length = " + data.length);
			return;
		}
		BusAddress address = new BusAddress(data[2], data[3], data[1]);
		Interface interf = (Interface) TDSMain.cu.interfaces.get(address);
		TDSMain.cu.log.debug("PROSOFT:  to Interface " + new BusAddress(data[2], data[3], data[1]).toString() + " buscommand = " + data[4] + " , data length = " + (data.length-5));
		Interface inter = (Interface) TDSMain.cu.interfaces.get(address);
		byte[] d =null;
		if (data.length-5 > 0 ) {
			d = new byte[data.length-5];
			System.arraycopy(data, 5, d, 0, d.length);
		}
		if (inter != null) {
			interf.sendMessage(data[4], d);
			TDSMain.cu.log.warn("Sent interface message to " + address.toString() + " with buscommand " + data[4]);
		} else {
			TDSMain.cu.log.warn("Cannot send interface message to " + address.toString() + " because no interface configuration found in DOIP.");
		}
	}
	
	/**
	 * Chart requests are passed whole to a new ChartRequestHandler, which this GUI hands itself to
	 * and runs through start().
	 */
	private void chartRequest(byte cen, byte fnc, short ld, byte[] msgdata) {
		ChartRequestHandler crh = new ChartRequestHandler(this, cen, fnc, ld, msgdata);
		crh.start();
	}

	/**
	 * Function -54 first reports access attempts under this GUI's key, and still goes on to the
	 * normal device get.
	 */
	private void processGet(byte cen, byte fnc, short ld) {
		if (fnc == -54) 
			TDSMain.cu.userTable.sendAccessAttempts(UByte.IntToByteArray(mKey));
		
		this.processDeviceGet(cen, fnc, ld);
	}

	/**
	 * An unknown device is answered with GUI_UNKNOWN_DEVICE, echoing cen, fnc and ld split into
	 * high and low bytes; ld 0x0102 gives bytes 1, 2. A known device's state is queued together
	 * with the activation number, and is only queued when a connection is attached.
	 */
	protected void processDeviceGet(byte cen, byte fnc, short ld) {
		TTDevice actDev = TDSMain.cu.getDevice(cen, fnc, ld);
		if (actDev == null) {
			TDSMain.cu.log.warn("GUI GET Device not found fnc = " + fnc + ", nr = " + ld);
			TDSMain.cu.mServerMan
					.push(new TDSOutputMessage((byte) -15, this,
							Actions.GUI_UNKNOWN_DEVICE, new byte[] { cen, fnc, (byte) ((ld & 0xFF00) >> 8), (byte) (ld & 0xFF) }));
		} else {
			if (mGuiConnection == null)
				TDSMain.cu.log.warn("Underlying GUI connection is not active for GUI Device " + getName());
			else
				TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -15, actDev,
						(byte) -1, UByte.IntToByteArray(mGuiConnection.ActivationNr)));
		}
	}

	/**
	 * @param cen
	 * @param fnc
	 * @param data : CCT, CEN, FNC, followed by 2-byte device numbers
	 */
	private void processGroupGet(byte cen, byte fnc, byte[] data) {
		// For function -54, a long read from index 3 selects the access attempts to report. No
		// device gets follow.
		if (fnc == -54) {
			TDSMain.cu.userTable.sendAccessAttempts(UByte.ByteArrayToLong(data, 3), UByte.IntToByteArray(mKey));
			return;
		}
		
		// Reads device numbers in pairs. Length 8 reads 3-4 and 5-6; at i = 7 the pair would need
		// index 8, so the odd trailing byte is skipped.
		for (int i = 3; i + 1 < data.length; i += 2) {  // device numbers start at index 3
			processDeviceGet(cen, fnc, UByte.BytesToShort(data[i], data[i + 1]));
		}
	}

	/**
	 * @param cen
	 * @param fnc
	 * @param ld 	Nr for simulated logging of charts
	 * @param data 	from index 5: y, m, d, h, m, data 1, 2
	 */
	private void processSimChartData(byte cen, byte fnc, short ld, byte[] data) {
		// The device found for cen, fnc and ld is cast to PulseSensor, so a device of another type
		// fails at this cast rather than at the null check.
		PulseSensor actDev = (PulseSensor) TDSMain.cu.getDevice(cen, fnc, ld);
		if (actDev == null) {
			TDSMain.cu.log.error("CCT SIM LOG DATA: Device not found cen = " + cen + ", fnc = " + fnc + ", ld = " + ld);
			return;
		} 
		if (data.length < 12) {
			TDSMain.cu.log.error("CCT SIM LOG DATA: To few data");
			return;
		}
		// SIM.. data
		int j = 5;
		// vanaf 5: y m d h m, data 1,2
		int year = 2000 + data[j++];
		// Example: bytes 24, 3, 15, 10, 30 give year 2024, month value 2, day 15 and time 10:30.
		// The value then comes from bytes 10 and 11, which is why at least 12 bytes are required.
		int month = data[j++] - 1;
		int day = data[j++];
		int hour = data[j++];
		int minute = data[j++];
		
		GregorianCalendar gc = new GregorianCalendar(year, month, day, hour, minute);
		actDev.SimLogChartData(gc, UByte.BytesToShort(data[j++], data[j++]));
	}

	/**
	 * Turns byte 5 (setting) and any further bytes into a command (cmd), action (act) and level
	 * (lvl) according to the function number. It then builds the matching function set, logs it,
	 * and activates it. Unless a branch changes them, cmd is 1 and act, lvl and extraByte are 0.
	 */
	protected void processFunctionSet(byte cen, byte fnc, short ld, byte[] data) {
		TTDevice actDev = TDSMain.cu.getDevice(cen, fnc, ld);
		if (actDev == null) {
			TDSMain.cu.log.error("CCTSEL: Device not found cen = " + cen + ", fnc = " + fnc + ", ld = " + ld);
			return;
		}
		if (data.length < 6) {
			TDSMain.cu.log.error("CCTSEL: To few data");
			return;
		}

		// de parameters for het bericht
		byte setting = data[5];
		byte act = 0;
		byte lvl = 0;
		byte extraByte = 0;
		int cmd = 1;
		byte[] specialField = null;

		switch (fnc) {
		// Functions -39 and 41 always need three extra bytes at 6 to 8. The setting becomes the
		// action and the level is -1.
		case -39:
		case 41:
			// extended function set with 3 extra bytes
			if (data.length < 9) {
				TDSMain.cu.log.error("CCTSEL: To few data");
				return;
			}
			cmd = 255;
			lvl = -1;
			specialField = new byte[3];
			act = setting;
			specialField[0] = data[6];
			specialField[1] = data[7];
			specialField[2] = data[8];
			break;
		case -36:
		case 42:
			// extended function set with 3 or 4 extra bytes
			act = data[5];
			// A frame without colour bytes (a length other than 9 or 10, e.g. on/off/toggle)
			// leaves specialField null and runs as an OptFncSet without data; a 7th byte is its
			// level, the colour left as it is.
			if (data.length == 7) {
				lvl = data[6];
			}
			if (data.length == 9) {
				specialField = new byte[3];
				specialField[0] = data[6];
				specialField[1] = data[7];
				specialField[2] = data[8];
				break;
			}
			if (data.length == 10) {
				specialField = new byte[4];
				specialField[0] = data[6];
				specialField[1] = data[7];
				specialField[2] = data[8];
				specialField[3] = data[9];
			}
			break;
		case 2:
		case 13:
			// Settings up to 100 are levels. Example: setting 60 gives act 40, lvl 60, cmd 255. A
			// toggle gives act 2 at level 100, and any other setting keeps the defaults.
			if (setting <= 100) {
				act = 40;
				lvl = setting;
				cmd = 255;
				break;
			}
			if (setting == GenCons.TOGGLE) {
				act = 2;
				lvl = 100;
				cmd = 1;
			}
			break;
		case 14:
			cmd = 255;
			// For function 14 the action is the low byte of the device number, and the setting is
			// the level.
			act = (byte) ld;
			lvl = setting;
			break;
		case 19:
			act = setting;
			cmd = 1;
			lvl = -1;
			if (data.length >= 7) {	// Level to device
				lvl = data[6];
			}
			break;
		case 20:
			// In function 20 the setting chooses the case. Settings that need extra bytes check
			// the frame length first and return after logging if it is too short.
			switch (setting) {
			case -1:
				act = 104;
				cmd = 255;
				lvl = -1;
				break;
			case 0:
				act = 104;
				cmd = 0;
				break;
			case 21:
			case 22:
				// Jalrovan GUIs first offer settings 21 and 22 to the sensor; if it takes them, no
				// function set is built or logged. actDev must be a Sensor for this cast.
				if (mJalrovan && ((Sensor) actDev).tryProcessTouchScreenInput(255, setting, (byte) -1))
					return;
				act = setting;
				cmd = 255;
				lvl = -1;
				break;
			case 27:
			case 29:
			case 56:
			case 88:
				if (data.length < 7) {
					TDSMain.cu.log.error("CCTSEL: To few data");
					return;
				}
				act = setting;
				cmd = 255;
				lvl = data[6];
				break;
			case 71:
			case 72:
			case 73:
				if (data.length < 7) {
					TDSMain.cu.log.error("CCTSEL: To few data");
					return;
				}
				act = setting;
				cmd = 255;
				lvl = data[6];
				break;
			case 87:
				act = setting;
				cmd = 255;
				if (data.length >= 8) {
					// Setting 87 needs two extra bytes: byte 6 becomes the option passed to
					// OptFncSet and byte 7 the level. extraByte is set only here; other function
					// 20 settings pass option 0.
					extraByte = data[6];
					lvl = data[7];
					break;
				}
				TDSMain.cu.log.error("TEMPMANUAL_TARGET: To few data");
				return;
			case 104:
				act = setting;
				cmd = 1;
				lvl = -1;
				break;
			default:
				act = setting;
				cmd = 255;
				lvl = -1;
				break;
			}
			break;
		case 25:
			// Fields are optional from the end: byte 7 is the level and byte 6 the action. Byte 5
			// gives cmd either as 1 for a toggle or as its unsigned value, so 0xFF gives 255.
			if (data.length >= 8) {
				lvl = data[7];
			}
			if (data.length >= 7) {
				act = data[6];
			}
			if (data.length >= 6) {
				if (data[5] == GenCons.TOGGLE)
					cmd = 1;
				else
					cmd = UByte.ByteToShort(data[5]);
				// A frame without an action byte (the toggle ... 19 00 nr 67) toggles with action 3.
				if (data.length < 7)
					act = 3;
			}
			break;
		case 26:
			// A setting of -1 gives cmd 255 with action -1, and 0 gives cmd 0. Any other setting
			// toggles with action 3.
			switch (setting) {
			case -1:
				act = -1;
				cmd = 255;
				break;
			case 0:
				act = 0;
				cmd = 0;
				break;
			default:
				act = 3;
				cmd = 1;
				break;
			}
			break;
		case 31:
			cmd = 255;
			act = setting;
			// Only setting 59 carries a level, in byte 6.
			if (setting == 59) {
				if (data.length < 7) {
					TDSMain.cu.log.error("CCTSEL: To few data");
					return;
				}
				lvl = data[6];
			}
			break;
		case 40:
		case 103:
			// Functions 40 and 103, the latter also reached by function 6, map settings 1, 2 and 3
			// to actions 7, 8 and 6. Settings 6 to 8 and 55 pass through with cmd 1, and 11, 12
			// and 15 take their level from byte 6. Unknown settings keep action 0 and cmd 1 at
			// level 100.
			switch (setting) {
			case 1:
				cmd = 255;
				act = 7;
				lvl = 100;
				break;
			case 2:
				cmd = 255;
				act = 8;
				lvl = 100;
				break;
			case 3:
				cmd = 0;
				act = 6;
				lvl = 100;
				break;
			case 6:
			case 7:
			case 8:
			case 55:
				cmd = 1;
				act = setting;
				lvl = 100;
				break;
			case 11:
			case 12:
				if (data.length < 7) {
					TDSMain.cu.log.error("CCTSEL: To few data");
					return;
				}
				cmd = 255;
				act = setting;
				lvl = data[6];
				break;
			case 15:
				if (data.length < 7) {
					TDSMain.cu.log.error("CCTSEL: To few data");
					return;
				}
				cmd = 1;
				act = setting;
				lvl = data[6];
				break;
			case 16:
				act = setting;
				cmd = 255;
				lvl = 100;
				break;
			default:
				lvl = 100;
				break;
			}
			break;
		case 52:
			act = setting;
			break;
		default:
			// For any other function, -1 and 0 become cmd 255 with levels -1 and 0. Any other
			// value toggles with cmd 1 and action 3.
			switch (setting) {
			case -1:
				cmd = 255;
				lvl = -1;
				break;
			case 0:
				cmd = 255;
				lvl = 0;
				break;
			default:
				cmd = 1;
				act = 3;
				break;
			}
			break;
		}

		TTFncSet f;
		// Functions 2 and 13, and -36 or 42 without colour bytes, use OptFncSet with option 19.
		// Colour-carrying -36/42 and all -39/41 frames use ExtFncSet with the extra bytes.
		// Function 20 passes extraByte as the option, and every other function uses a plain
		// TTFncSet.
		if (fnc == 2 || fnc == 13 || (specialField == null && (fnc == -36 || fnc == 42))) { 
			f = new OptFncSet(actDev, act, lvl, (byte) 19);
		}
		else if (fnc == -39 || fnc == -36 || fnc == 42 || fnc == 41) { 
			f = new ExtFncSet(actDev, act, lvl, (byte) 19, specialField);
		}
		else if (fnc == 20) {
			f = new OptFncSet(actDev, act, lvl, extraByte);
		}
		else
			f = new TTFncSet(actDev, act, lvl);

		String commandlog;
		// The log line is "A;", then this GUI's address, the target address, cmd, and the action
		// string of the function set, separated by semicolons.
		commandlog = "A;" + adr.getLogString() + ";" + f.mOutp.adr.getLogString() + ";" + cmd + ";"
				+ f.getFunctionSetActionLogString();
		if (mJalrovan)
			TDSMain.cu.log.tds(commandlog);
		else
			TDSMain.cu.log.tds(commandlog);
		
		f.ActivateFromGUI(cmd);
	}

	/**
	 * Dynamic CCT message 0x04 consists of:
	 * H00    CCTCOMM
	 * H01    Centrale
	 * then the bus numbers and the addresses of the LCD interfaces,
	 * a message flag, an ASCII flag, LINE1 and LINE2 (16 bytes each)
	 * and the number of beeps.
	 * When the ASCII flag is not set the lines are UTF-16 coded.
	 */
	private void processDynamicMessge(byte cen, byte[] data) {
		
		// The frame must have at least 37 bytes. Every 2 bytes beyond that add one LCD interface,
		// whose bus number and address come in two separate runs after byte 1.
		int numberOfInterfaces;
		int lengte = data.length;
		if (lengte < 37) {
			TDSMain.cu.log.error("Error in Write Display Message, message too short");
			return;
		}
		// Example: length 41 gives 2 interfaces. Bus numbers are at 2-3 and addresses at 4-5, the
		// message flag is at 6 and the ASCII flag at 7, the lines are at 8-23 and 24-39, and beeps
		// are at 40.
		numberOfInterfaces = ((lengte - 37) / 2);
		byte[] Busnrs = new byte[numberOfInterfaces];
		byte[] Adrs = new byte[numberOfInterfaces];

		for (int i = 0; i < numberOfInterfaces; i++) {
			Busnrs[i] = data[2+i];
			Adrs[i] = data[2+numberOfInterfaces+i];
		}
		
		byte mess = data[2+2*numberOfInterfaces];
		byte ascii = data[2+2*numberOfInterfaces+1];
		byte[] lijn1 = new byte[16];
		byte[] lijn2 = new byte[16];
		String line1, line2;
		
		int start1 = 2+2*numberOfInterfaces+2;
		int start2 = (2+2*numberOfInterfaces+2)+16;
		for (int i = 0; i < 16; i++) {
			lijn1[i] = data[i+start1];
			lijn2[i] = data[i+start2];
			  }
		try {
		// In ASCII mode each byte is widened to a char. Otherwise each 16-byte line is decoded as
		// UTF-16, and a decoding failure leaves both lines as 16 spaces.
		if (ascii > 0) {
			line1 = "";
			line2 = "";
			for (int i = 0; i < 16; i++) {
				char ch = (char)lijn1[i];
				line1 += ch;
				ch = (char)lijn2[i];
				line2 += ch;
			}
		}
		else
		{
			line1 = new String(lijn1,"UTF-16");
			line2 = new String(lijn2,"UTF-16");
		}
		}
		catch (Exception e)
		{
			TDSMain.cu.log.error("Error in Write Display Message, wrong encoding");
			line1 = "                ";
			line2 = "                ";
		}
		
		// Beeps are read at 2n+36, which is the last byte when the length is exactly 37+2n.
		byte beeps = data[2*numberOfInterfaces+36];
		boolean isMessage = false;
		if (mess > 0) isMessage = true;
		
		Message tempMess;
		if (isMessage)
			tempMess = new Message("WriteDisplayMessage", TDSMain.cu.getCpu(),(short) 0,Message.MESSAGE);
		else
			tempMess = new Message("WriteDisplayMessage", TDSMain.cu.getCpu(),(short) 0,Message.ALARM);
		tempMess.mBeeps = beeps;
		tempMess.mText1 = line1;
		tempMess.mText2 = line2;
		
		for (int i = 0; i < Busnrs.length; i++) {
			try {
			// Each LCD is looked up as function 30 on the given central, with the device number
			// built from its bus and address bytes. LCDs that are not found, or whose lookup
			// throws, are skipped.
			TTDevice dev = TDSMain.cu.getDevice(new TTAddress(cen,(byte) 30, UByte.BytesToShort(Busnrs[i], Adrs[i])));
			
			if (dev != null)
				tempMess.mLcds.add(dev);
			}
			catch (Exception e)
			{
			//NO op
			}
		}
		
		// A positive message flag sends the text as a MESSAGE and any other value as an ALARM.
		// Either way it goes to the collected LCDs through deviceDo with command 255.
		tempMess.deviceDo(255, (byte)0, (byte)-1);
	}

	/**
	 * Routes the two frame types kept from the older protocol by their first byte.
	 */
	private void processOldInput(byte[] data) {
		if (data[0] == TDSConnection.CCT_SUBSCRIBE)
			processCctSubscribe(data);
		else if (data[0] == TDSConnection.CCTAIT)
			processCctAit(data);
	}

	/**
	 * A 3-byte frame subscribes to a whole function (byte 1) and a 6-byte frame to one device
	 * (bytes 1 to 4). In both, the last byte 0 unsubscribes and any other value subscribes. Other
	 * lengths are ignored. The device form always sends the device's current state afterwards,
	 * even on unsubscribe.
	 */
	protected void processCctSubscribe(byte[] data) {
		if (data.length == 3) {
			FunctionSubscription functionSubscription = SubscriptionPool.getInstance().getFunctionSubscription(data[1]);
			if (data[2] == 0)
				subscriptions.remove(functionSubscription);
			else {
				if (!subscriptions.contains(functionSubscription))
					subscriptions.add(functionSubscription);
			}
		} else if (data.length == 6) {
			short ld = UByte.BytesToShort(data[3], data[4]);
			DeviceSubscription deviceSubscription = SubscriptionPool.getInstance().getDeviceSubscription(data[1], data[2], ld);
			if (data[5] == 0)
				subscriptions.remove(deviceSubscription);
			else {
				if (!subscriptions.contains(deviceSubscription))
					subscriptions.add(deviceSubscription);
			}
			processDeviceGet(data[1], data[2], ld);
		}
	}

	/**
	 * Byte 1 is the central, byte 2 the bus and byte 3 the interface address. An optional byte 4
	 * of 0 reads stored info instead of searching the bus.
	 */
	private void processCctAit(byte[] data) {
		if (data.length != 4 && data.length != 5)
			return;
		byte centrale = data[1];
		byte busNumber = data[2];
		byte address = data[3];
		boolean activesearch = true;
		boolean addEthernetInfos = false;
		if (data.length == 5) {
			if (data[4] == 0)
				activesearch = false;
		}
		// Central 0 with address 0 lists interfaces. Bus 0 scans busses 1 to 4 and adds ethernet
		// interfaces, and bus 5 sets max to 4 so the loop from 5 runs zero times and only ethernet
		// infos are returned. Example: bus 3 scans only bus 3, addresses 1 to 199.
		if (centrale == 0 && address == 0) {
			/*
			 * Get all interfaces
			 */
			centrale = TDSMain.cu.getCpu();
			int min = busNumber;
			int max = busNumber;
			if (busNumber == 0) {
				min = 1;
				max = 4;
			}

			ArrayList<InterfaceInfo> interfaceInfoResult = new ArrayList<InterfaceInfo>();
			if (max == 5 || busNumber == 0) {
				max = 4;
				addEthernetInfos = true;
			}
			/*
			 * Loop through all busses and devices
			 */
			for (int i = min; i <= max; i++) {
				if (isValidBusIndex(i) && TDSMain.cu.busses[i] != null) {
					for (int j = 1; j < 200; j++) {
						InterfaceInfo interfaceInfo = TDSMain.cu.busses[i].getInterfaceInfo(j);
						if (!interfaceInfo.IsEmptyInterface())
							interfaceInfoResult.add(interfaceInfo);
					}
				}
			}
			if (addEthernetInfos)
				interfaceInfoResult.addAll(TDSMain.cu.getEthernetInterfaceInfos());

			TDSMain.cu.mServerMan.push(
					new TDSOutputMessage((byte) -15, interfaceInfoResult, this));
		} else {
			// Passive requests return the info already stored for the address. Bus 5 returns the
			// matching ethernet infos, possibly none. Any other bus triggers a live search of the
			// bus.
			if (activesearch == false) {
				if (!isValidBusIndex(busNumber) || TDSMain.cu.busses[busNumber] == null) {
					TDSMain.cu.log.warn("Received interface info request for invalid bus " + busNumber);
					return;
				}
				InterfaceInfo ai = TDSMain.cu.busses[busNumber].getInterfaceInfo(UByte.ByteToShort(address));
				TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -15, ai, this, new byte[] { centrale, busNumber, address }));

			} else if (busNumber == 5) {
				for (InterfaceInfo info : TDSMain.cu.getEthernetInterfaceInfos()) {
					if (info.busNr == busNumber && info.adressNr == address)
						TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -15, info, this,
								new byte[] { centrale, busNumber, address }));
				}

			} else {
				InterfaceInfo interfaceInfo = this.searchInterface(busNumber, address);
				TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -15, interfaceInfo, this,
						new byte[] { centrale, busNumber, address }));
			}
		}
	}

	/**
	 * Guards every index into TDSMain.cu.busses against a negative value or one past its end.
	 */
	private static boolean isValidBusIndex(int busNumber) {
		return busNumber >= 0 && busNumber < TDSMain.cu.busses.length;
	}

	/**
	 * Only addresses below 100, read unsigned, are looked up on this central's own cpu. Any
	 * exception or missing interface gives status 0.
	 */
	private byte getLedStatus(byte busNumber, byte address) {

		byte ledStatus = 0;
		short adr = UByte.ByteToShort(address);

		if (adr < 100) {
			try {
				Interface myInterface = (Interface) TDSMain.cu.interfaces
						.get(new BusAddress(busNumber, address, TDSMain.cu.getCpu()));
				if (myInterface != null) {
					ledStatus = myInterface.getLedStatusByte();
				}
			} catch (Exception ex) {
			}
		}

		return ledStatus;
	}

	/**
	 * Sends a 6-byte search frame on the bus and then reads the interface info the bus holds for
	 * the address. For an invalid or absent bus, a new empty InterfaceInfo is returned with
	 * lastWarningAndError set to -1.
	 */
	private InterfaceInfo searchInterface(byte busNumber, byte address) {
		/* 
		 * Construct the search message for this bus interface
		 */

		byte[] sendBuffer = new byte[6];

		sendBuffer[0] = address;
		sendBuffer[1] = (byte) 0xff;
		sendBuffer[2] = 0x04;
		sendBuffer[3] = 0x01;
		sendBuffer[4] = this.getLedStatus(busNumber, address);
		/*
		 * Calculate checksum over the first 5 bytes
		 */
		sendBuffer[5] = TDSBus.checkSum(sendBuffer, 5);

		InterfaceInfo interfaceInfo = new InterfaceInfo();
		if (isValidBusIndex(busNumber) && TDSMain.cu.busses[busNumber] != null) {
			TDSMain.cu.busses[busNumber].searchInterface(sendBuffer, true); 
			interfaceInfo = TDSMain.cu.busses[busNumber].getInterfaceInfo(UByte.ByteToShort(address));
		} else {
			interfaceInfo.lastWarningAndError = -1;
		}

		return interfaceInfo;
	}

	@Override
	public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
		if (action == Actions.GUI_GOTO) {
			switch (command) {
			case 1:
			case 2:
			case 5:
			case 255:
				TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -15, this, action, data));
				if (option == 0 && TDSMain.cu.getCentralUnitCount() > 0) { // forward the command to the other central units
					for (Centrale centralUnit : TDSMain.cu.getCentralUnits()) {
						centralUnit.Do(this.adr, command, action, level, (byte) -1, data);
					}
				}
				return true;
			default:
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void updateParents(short set) {
	}

	@Override
	public boolean isState(TTFncSet fs, boolean fromButton) {
		return true;
	}
	
    @Override
    public void sendMessage(byte cmd, byte info, TTDevice dev, byte[] data, boolean addend) {
        if (data != null)
        	TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -15, this, Actions.GUI_CHARTREPORT, data));
    }
    
    public boolean isSubscribedTo(byte function) {
    	return subscriptions.contains(SubscriptionPool.getInstance().getFunctionSubscription(function));
    }

	/**
	 * True when the GUI follows this exact device, or the whole function through the
	 * single-argument check.
	 */
	public boolean isSubscribedTo(byte centralUnit, byte function, short deviceNumber) {
    	return subscriptions.contains(SubscriptionPool.getInstance().getDeviceSubscription(centralUnit, function, deviceNumber)) || isSubscribedTo(function);
	}
    
    /**
     * Prints only when DEBUG is on, then lets each subscription print its own details.
     */
    public void printDeviceDetails() {
    	if (!TDSMain.cu.DEBUG)
    		return;
    	
    	TDSMain.cu.log.debug("Jalrovan: " + mJalrovan);
    	for (Object obj : subscriptions)
    		((Subscription) obj).printSubscriptionDetails();
    }

	/**
	 * Removes the function subscription for function -1. Device subscriptions are kept.
	 */
	public void removeLogSubscriptions() {
		TDSMain.cu.log.info("Closing log subscription");
		subscriptions.remove(SubscriptionPool.getInstance().getFunctionSubscription((byte) -1));
	}
}
