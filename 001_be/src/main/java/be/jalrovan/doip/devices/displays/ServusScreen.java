/*
 * Turns touch-screen bus frames into actions on other devices and into report subscriptions, and
 * chooses how the screen is refreshed. FunctionSet and ReportRequest choose the protocol by frame
 * length: short frames go to OldFunctionSet or OldReportRequest, which clear mNewProtocol, and
 * longer frames set it. UpdateLCD later reads that flag to pick its display commands. Report
 * requests in both protocols add the resolved device to DevicesToUpdate, which is capped at eight,
 * and send report messages on the bus of the first parent interface. getMessageData cuts display
 * line data to 20 bytes.
 */
package be.jalrovan.doip.devices.displays;

import be.jalrovan.Globals;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.Message;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.dimmers.Dimmer;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.javahelperclasses.UByte;

import java.util.Vector;

/**
 * Class for an Doip Servus LCD.
 */
public class ServusScreen extends TouchScreen {

	/**
	 * Init an Doip Servus LCD.
	 * 
	 * @param cen cpu address the lcd is connected to.
	 * @param dname name of lcd.
	 * @param dnbr device number of lcd.
	 */
	public ServusScreen(byte cen, String dname, short dnbr) {
		// The function byte is fixed at 0x1E, so the screen's address differs only by cpu and
		// device number.
		super(dname, new TTAddress(cen, (byte) 0x1E, dnbr));
		// The capacity of 9 covers the brief moment after a ninth add and before the report
		// handlers trim the list back to eight.
		DevicesToUpdate = new Vector<TTDevice>(9, 1);
	}

	@Override
	protected void PrepareDisplayForMessage(Message dev) {
		// Only alarm messages are pushed ahead of display, using command 0x00 and info 0x01
		// together with the message's own data for that pair.
		if (dev.mMessageType == Message.ALARM) {
			sendMessage((byte) 0x00, (byte) 0x01, dev.getMessageData((byte) 0x00, (byte) 0x01));
		}
	}

	protected void UpdateLCD(boolean beep) {
		// New protocol: first a DispData header with info 0x00 when a beep is wanted or 0xF0 when
		// silent, then one DispData per message line numbered from 1, so a three-line message
		// sends infos 1, 2 and 3.
		if (mNewProtocol) {
			if (beep) {
				sendMessage(BusCommands.DispData, (byte) 0x00);
			} else {
				sendMessage(BusCommands.DispData, (byte) 0xF0);
			}

			if ((mActDev != null) && (mActDev instanceof Message)) {
				for (byte i = 1; i <= ((Message) mActDev).LineCount(); i++) {
					sendMessage(BusCommands.DispData, i);
				}
			}
		} else {
			// The old protocol sends nothing at all without an active device, not even the beep.
			if (mActDev == null) {
				return;
			}

			// Active devices that are not messages produce no old-protocol output.
			if (mActDev instanceof Message) {
				if (beep) {
					sendMessage(BusCommands.BuzzerActivate, ((Message) mActDev).mBeeps);
				}

				// request first line info
				sendMessage(BusCommands.LCDString, (byte) 0x01);
				// request second line info
				sendMessage(BusCommands.LCDString, (byte) 0x02);
			}
		}
	}

	/**
	 * When stepping runs past the last alarm, display wraps to the first one.
	 */
	protected TTDevice GetAlarmAfterOverflow() {
		// Start from the beginning
		return GetFirstAlarm();
	}

	/**
	 * Handle functionset from features.
	 */
	public boolean FunctionSet(byte[] msgdata) {
		// Frames shorter than 5 bytes are old protocol, and this call reports them as handled
		// whatever the old handler did with them.
		if (msgdata.length < 5) {
			OldFunctionSet(msgdata);
			return true;
		}

		mNewProtocol = true;

		// Only function 0x36 is handled here. Byte 4 holds the command: 3 advances to the next
		// active device and refreshes, and 10 calls ProcesMessageUpDown with true.
		if (msgdata[0] == 0x36) {
			if (msgdata[4] == 3) {
				// command 3: next (message, sensor, ...)
				setActiveDevice(getNextActDev(mActDev));
				UpdateAll(false, false);
			} else if (msgdata[4] == 10) {
				ProcesMessageUpDown(mActDev, true);
			}

			// Any 0x36 frame counts as handled, even with an unknown command byte.
			return true;
		}

		return false;
	}

	/**
	 * Handle report request: register the requested devices for updates.
	 */
	public void ReportRequest(byte[] msgdata) {
		// Frames shorter than 3 bytes hold no complete triplet, so they use the old protocol.
		if (msgdata.length < 3) {
			OldReportRequest(msgdata);
			return;
		}

		mNewProtocol = true;

		// A leading zero byte means unsubscribe everything rather than add a device.
		if (msgdata[0] == 0x00) {
			DevicesToUpdate.clear();
		} else {
			// Each 3-byte group is function, cpu in the high nibble, then a 12-bit number. For
			// bytes 0x40, 0x23, 0x05 this gives cpu 2 and number 0x305 = 773. Trailing bytes that
			// do not fill a group are ignored.
			for (int i = 0; i + 2 < msgdata.length; i += 3) {
				short nr;

				byte fnc = msgdata[i];
				byte cen = (byte) ((msgdata[i + 1] & 0xF0) >> 4);
				nr = (short) ((UByte.ByteToShort((byte) (msgdata[i + 1] & 0x0F)) << 8) | UByte
						.ByteToShort(msgdata[i + 2]));

				byte setting = fnc;
				TTDevice dev = null;
				// Function 14 targets the clock, and its number is sent as the report setting
				// instead of being used as an address.
				if (fnc == 14) {
					dev = TDSMain.cu.mClock;
					setting = (byte) nr;
				} else if (fnc == 0x40) {
					dev = TDSMain.cu.getDevice(new TTAddress(cen, (byte) 0x14, nr));
				} else {
					dev = TDSMain.cu.getDevice(new TTAddress(cen, fnc, nr));
				}

				if (dev != null) {
					// A device already subscribed keeps its place and is not added twice.
					if (!DevicesToUpdate.contains(dev)) {
						DevicesToUpdate.add(dev);
					}

					// Adding a ninth device drops the oldest, which sits at index 0.
					if (DevicesToUpdate.size() > 8) {
						DevicesToUpdate.remove(0);
					}

					// The report goes to the bus of the first parent interface. Without one, an
					// error is logged and nothing is sent.
					if (parents.size() > 0) {
						Interface intf = (Interface) parents.get(0);
						if (intf != null) {
							int busnr = intf.getAddress().bus;
							TDSMain.cu.sendMessageToBus(new TDSOutputMessage(intf, BusCommands.ExtReport, dev,setting), busnr);
						} else {
							TDSMain.cu.log.error("No interface for update found: " + getName());
						}
					} else {
						TDSMain.cu.log.error("No interface for update available: " + getName());
					}
				} else {
					TDSMain.cu.log.warn("Servus Report, Unexpected device: cen = "+ cen +", function = "+ fnc + ", ld = " + nr);
				}
			}
		}
	}

	/**
	 * Handle functionset in the old protocol.
	 * 
	 * @param msgdata
	 */
	private void OldFunctionSet(byte[] msgdata) {
		// Marks the screen as old protocol, so UpdateLCD uses the LCDString and buzzer commands.
		mNewProtocol = false;

		// At least a function byte and a device byte are needed.
		if (msgdata.length < 2) {
			return;
		}

		TTDevice dev;
		// Old frames carry no cpu, so lookups use the controller's own cpu, except messages, which
		// use cpu 0.
		byte cen = TDSMain.cu.getCpu();
		// Turns the signed byte into 0..255. For example, 0xC8 reads as -56 and becomes 200.
		short ld = msgdata[1];
		if (ld < 0)
			ld += 256;

		switch (msgdata[0]) {
		case 0x0E: // klok
			dev = TDSMain.cu.mClock;
			break;
		case 0x02:
		case 0x12:
		case 0x13:
			dev = TDSMain.cu.getDevice(new TTAddress(cen, (byte) 2, ld));
			break;
		case 0x15:
		case 0x16:
		case 0x18:
		case 0x19:
		case 0x1A:
		case 0x1B:
		case 0x1D:
		case 0x58:
		case 0x5D:
			dev = TDSMain.cu.getDevice(new TTAddress(cen, (byte) 20, ld));
			break;
		case 0x06: // in
		case 0x37: // input toggle function
			dev = TDSMain.cu.getDevice(new TTAddress(cen, (byte) 103, ld));
			break;
		case 0x20:
		case 0x21:
		case 0x22:
		case 0x23:
		case 0x24:
		case 0x25:
		case 0x26:
		case 0x27:
		case 0x28:
		case 0x29:
		case 0x2A:
		case 0x2B:
		case 0x2C:
		case 0x2D:
		case 0x2E:
		case 0x2F:
		case 0x30:
		case 0x31:
		case 0x47:
		case 0x48:
		case 0x49:
		case 0x4A:
		case 0x4B:
		case 0x4C:
		case 0x4D:
		case 0x4E:
		case 0x4F:
		case 0x50:
		case 0x51:
		case 0x52:
		case 0x53:
		case 0x54:
		case 0x55:
		case 0x56:
		case 0x57:
			dev = TDSMain.cu.getDevice(new TTAddress(cen, (byte) 31, ld));
			break;
		case 0x01:
			dev = TDSMain.cu.getDevice(new TTAddress(cen, msgdata[0], ld));
			break;
		// For these codes the device number comes from byte 3, so the frame needs 4 bytes.
		case 0x1E:
		case 0x1F: // kommentaar setten
			if (msgdata.length < 4) {
				return;
			}
			dev = TDSMain.cu.getDevice(new TTAddress(cen, (byte) 20, (short) (msgdata[3] & 0xFF)));
			break;

		case 0x36:
			// A device byte of 0xFF means show the next message. It is pushed and made active only
			// when the next active device has function 0x36; otherwise nothing happens.
			if (msgdata[1] == (byte) 0xFF) {
				TTDevice NxtMsg = getNextActDev(mActDev);

				if (NxtMsg == null)
					return;
				if (NxtMsg.adr.function != 0x36)
					return;
				else {
					// Message directly get displayed
					sendMessage((byte) 0x00, (byte) 0x01, NxtMsg.getMessageData((byte) 0x00, (byte) 0x01));

					setActiveDevice(NxtMsg);
					UpdateAll(false, false);
				}
				return;
			}
			dev = TDSMain.cu.getDevice(new TTAddress((byte) 0, (byte) 0x36, ld));
			break;

		default:
			dev = TDSMain.cu.getDevice(new TTAddress(cen, msgdata[0], ld));
		}

		// Unknown devices are logged and the frame is dropped.
		if (dev == null) {
			TDSMain.cu.log.warn("Servus set: device does not exist: " + (int) msgdata[0] + " - " + (int) ld);
			return;
		}

		// Only 3- and 4-byte frames act; a 2-byte frame resolves its device but does nothing. In
		// 4-byte frames, byte 2 is the level and byte 3 the option.
		if (msgdata.length == 4) {
			switch (msgdata[0]) {
			case 0x06: // in
				dev.deviceDo(1, (byte) 0x06, (byte) 100);
				break;
			case 0x37: // input toggle function
				// For input toggle, a zero byte 2 selects action 0x08 and any other value selects
				// 0x07.
				if (msgdata[2] == 0) {
					dev.deviceDo(0xFF, (byte) 0x08, (byte) 100);
				} else {
					dev.deviceDo(0xFF, (byte) 0x07, (byte) 100);
				}
				break;
			case 0x12:
			case 0x13:
				// For 0x12 and 0x13, a level of 0xFF selects command 2 and any other level selects
				// command 3.
				if (msgdata[2] == (byte) 0xFF) {
					dev.deviceDo(2, msgdata[0], msgdata[2], msgdata[3]);
				} else {
					dev.deviceDo(3, msgdata[0], msgdata[2], msgdata[3]);
				}
				break;
			case 0x15:
			case 0x16:
			case 0x18:
			case 0x19:
			case 0x1A:
			case 0x1B:
			case 0x1D:
			case 0x58:
			case 0x5D:
				dev.deviceDo(0xFF, msgdata[0], msgdata[2], msgdata[3]);
				break;
			case 0x0E: // clock time
				// For the clock, the device byte is passed as the action.
				dev.deviceDo(1, msgdata[1], (byte) 0);
				break;
			case 0x20:
			case 0x21:
			case 0x22:
			case 0x23:
			case 0x24:
			case 0x25:
			case 0x26:
			case 0x27:
			case 0x28:
			case 0x29:
			case 0x2A:
			case 0x2B:
			case 0x2C:
			case 0x2D:
			case 0x2E:
			case 0x2F:
			case 0x30:
			case 0x31:

			case 0x47:
			case 0x48:
			case 0x49:
			case 0x4A:
			case 0x4B:
			case 0x4C:
			case 0x4D:
			case 0x4E:
			case 0x4F:
			case 0x50:
			case 0x51:
			case 0x52:
			case 0x53:
			case 0x54:
			case 0x55:
			case 0x56:
			case 0x57:
				// Both function ranges share this call, and the function code is passed as the
				// action.
				dev.deviceDo(0xFF, msgdata[0], msgdata[2]);
				break;
			case 0x1E:
				// Byte 1 selects the action: 5 gives 0x1E, 6 gives 0x1F, 4 gives 0x68. Any other
				// value does nothing.
				if (msgdata[1] == 0x05) {
					dev.deviceDo(1, (byte) 0x1E, msgdata[2]);
				} else if (msgdata[1] == 0x06) {
					dev.deviceDo(1, (byte) 0x1F, msgdata[2]);
				} else if (msgdata[1] == 0x04) {
					dev.deviceDo(1, (byte) 0x68, msgdata[2]);
				}
				break;
			default:
				// An option byte of 3 sends a plain command-1 action 3 with the level; any other
				// option goes with command 255.
				if (msgdata[3] == 0x03) {
					dev.deviceDo(1, (byte) 0x03, msgdata[2]);
				} else {
					dev.deviceDo(255, (byte) 0x03, msgdata[2], msgdata[3]);
				}
			}
		} else if (msgdata.length == 3) {
			switch (msgdata[0]) {
			case 0x06: // in
				dev.deviceDo(1, (byte) 0x06, (byte) 100);
				break;
			case 0x37: // input toggle function
				if (msgdata[2] == 0) {
					dev.deviceDo(0xFF, (byte) 0x08, (byte) 100);
				} else {
					dev.deviceDo(0xFF, (byte) 0x07, (byte) 100);
				}
				break;
			case 0x15:
			case 0x58:
				dev.deviceDo(0xFF, msgdata[0], msgdata[2], (byte) 0);
				break;
			case 0x16:
			case 0x18:
			case 0x19:
			case 0x1A:
			case 0x1B:
			case 0x1D:
			case 0x5D:
				dev.deviceDo(0xFF, msgdata[0], msgdata[2], (byte) 0);
				break;
			case 0x0E: // clock time
				dev.deviceDo(1, msgdata[1], (byte) 0);
				break;
			case 0x20:
			case 0x21:
			case 0x22:
			case 0x23:
			case 0x24:
			case 0x25:
			case 0x26:
			case 0x27:
			case 0x28:
			case 0x29:
			case 0x2A:
			case 0x2B:
			case 0x2C:
			case 0x2D:
			case 0x2E:
			case 0x2F:
			case 0x30:
			case 0x31:

			case 0x47:
			case 0x48:
			case 0x49:
			case 0x4A:
			case 0x4B:
			case 0x4C:
			case 0x4D:
			case 0x4E:
			case 0x4F:
			case 0x50:
			case 0x51:
			case 0x52:
			case 0x53:
			case 0x54:
			case 0x55:
			case 0x56:
			case 0x57:
				dev.deviceDo(0xFF, msgdata[0], msgdata[2]);
				break;
			case 0x1E:
				if (msgdata[1] == 0x05) {
					dev.deviceDo(1, (byte) 0x1E, msgdata[2]);
				} else if (msgdata[1] == 0x06) {
					dev.deviceDo(1, (byte) 0x1F, msgdata[2]);
				} else if (msgdata[1] == 0x04) {
					dev.deviceDo(1, (byte) 0x68, msgdata[2]);
				}
				break;
			case 0x36:
				// A 3-byte message frame switches that message off.
				dev.deviceOff(0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x00, null);
				break;
			case 0x02:
				// Otherwise the dimmer level is converted by Dimmer.ConvertDimValToPerc and sent
				// with fades packed as FadeOut in the high nibble and FadeIn in the low one. For
				// example, FadeOut 2 and FadeIn 1 give 0x21.
				if (msgdata[2] == 0x03) {
					dev.deviceDo(1, (byte) 0x03, msgdata[2]);
				} else {
					dev.deviceDo(0xFF, (byte) 0xFF, (byte) Dimmer.ConvertDimValToPerc(msgdata[2]),
							(byte) ((Globals.FadeOut << 4) | Globals.FadeIn));
				}
				break;
			case 0x12:
			case 0x13:
				if (msgdata[2] == (byte) 0xFF) {
					dev.deviceDo(2, msgdata[0], (byte) Dimmer.ConvertDimValToPerc(msgdata[2]),
							(byte) ((Globals.FadeOut << 4) | Globals.FadeIn));
				} else {
					dev.deviceDo(3, msgdata[0], (byte) Dimmer.ConvertDimValToPerc(msgdata[2]),
							(byte) ((Globals.FadeOut << 4) | Globals.FadeIn));
				}
				break;
			default:
				// Functions without a case get command 1, action 3, with byte 2 as the level.
				dev.deviceDo(1, (byte) 0x03, msgdata[2]);
				break;
			}
		}
	}

	/**
	 * Handle report request in the old protocol.
	 * 
	 * @param msgdata
	 */
	private void OldReportRequest(byte[] msgdata) {
		// Marks the screen as old protocol.
		mNewProtocol = false;

		if (msgdata.length == 0) {
			return;
		}

		byte cen = TDSMain.cu.getCpu();
		// A zero function byte clears every subscription.
		if (msgdata[0] != 0x00) {
			if (msgdata.length < 2) {
				return;
			}

			// Function
			int toupdatefnc = msgdata[0];

			// Alle input moeten corresponderen met type "kanaal" en niet
			// "type"
			if ((toupdatefnc == 0x37) || (toupdatefnc == 0x06)) {
				toupdatefnc = 0x67;
			}

			// LD
			int toupdateld = msgdata[1];

			// These sensor-style codes are all looked up on function 0x14.
			if ((toupdatefnc == 0x1D) || (toupdatefnc == 0x58) || (toupdatefnc == 0x1B)) {
				toupdatefnc = 0x14;
			}

			// Functions 0x14 and 0x1F address the device one above the requested number, so byte 4
			// looks up device 5.
			if ((toupdatefnc == 0x14) || (toupdatefnc == 0x1F)) {
				toupdateld = msgdata[1] + 1;
			}

			if (toupdateld < 0) {
				toupdateld += 256;
			}

			TTDevice dev = null;

			// For the clock, the number is lowered by one and sent as the report setting, so byte
			// 5 requests setting 4.
			if (toupdatefnc == 0x0E) {
				dev = TDSMain.cu.mClock;
				toupdateld--;
			} else {
				dev = TDSMain.cu.getDevice(new TTAddress(cen, (byte) toupdatefnc, (short) toupdateld));
			}

			if (dev != null) {
				if (!DevicesToUpdate.contains(dev)) {
					DevicesToUpdate.add(dev);
				}
				if (DevicesToUpdate.size() > 8) {
					DevicesToUpdate.remove(0);
				}

				// Unlike the new protocol, a missing interface is not logged here.
				if (parents.size() > 0) {
					Interface intf = (Interface) parents.get(0);
					if (intf != null) {
						int busnr = intf.getAddress().bus;

						// Channels get two reports, 0x37 and 0x06. Function 0x14 gets the original
						// code when the request was 0x1D, 0x58 or 0x1B, and the three reports
						// 0x14, 0x15 and 0x40 otherwise.
						if (dev.getAddress().function == 0x67) {
							TDSMain.cu.sendMessageToBus(new TDSOutputMessage((byte) 0x00, dev, (byte) 0x37), busnr);
							TDSMain.cu.sendMessageToBus(new TDSOutputMessage((byte) 0x00, dev, (byte) 0x06), busnr);
						} else if (dev.getAddress().function == 0x14) {
							if ((msgdata[0] == 0x1D) || (msgdata[0] == 0x58) || (msgdata[0] == 0x1B)) {
								TDSMain.cu.sendMessageToBus(new TDSOutputMessage((byte) 0x00, dev, msgdata[0]), busnr);
							} else {
								TDSMain.cu.sendMessageToBus(new TDSOutputMessage((byte) 0x00, dev, (byte) 0x14), busnr);
								TDSMain.cu.sendMessageToBus(new TDSOutputMessage((byte) 0x00, dev, (byte) 0x15), busnr);
								TDSMain.cu.sendMessageToBus(new TDSOutputMessage((byte) 0x00, dev, (byte) 0x40), busnr);
							}
						} else {
							TDSMain.cu.sendMessageToBus(new TDSOutputMessage((byte) 0x00, dev,
									(byte) ((toupdatefnc == 0x0E) ? toupdateld : toupdatefnc)),
									busnr);
						}
					}
				}
			} else {
				TDSMain.cu.log.warn("Servus Report, Unexpected device: function = "+ toupdatefnc  +", ld = "+ toupdateld );
			}
		} else {
			DevicesToUpdate.clear();
		}
	}

	/**
	 * Line data (cmd 0x19) is limited to 20 bytes.
	 * 
	 * @return
	 */
	public byte[] getMessageData(byte cmd, byte info) {
		// Only DispData is trimmed. For example, a 32-byte line keeps its first 20 bytes; other
		// commands pass through unchanged.
		if (cmd == BusCommands.DispData) {
			byte[] databfr= super.getMessageData(cmd, info);
			
			if ((databfr != null) && (databfr.length > 20)) {
				// keep only the first 20 bytes
				byte[] buff = new byte[20];
				System.arraycopy(databfr, 0, buff, 0, 20);
				return buff;
			} else {
				return databfr;
			}
		}
		return super.getMessageData(cmd, info);
	}

}
