/*
 * Polls a networked air-conditioning controller over HTTP with XML packets and mirrors each
 * group's reported state into per-zone sensor records. setSensors must run first: it builds the
 * poll packet and the zone maps that run and ProcessStatusReport read. run loops until needToStop.
 * Each round it either drains queued commands that share one command byte into a single
 * setRequest, or sleeps and then sends the poll. It posts the packet, reads a body of the declared
 * length, and readXml sends getResponse packets to ProcessStatusReport, which forwards changed
 * groups to the interface.
 */
package be.jalrovan.doip.airco;

import be.jalrovan.TDSMain;

import be.jalrovan.doip.devices.sensors.ExternalTempSensor;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.devices.sensors.TempSensor;
import be.jalrovan.doip.http.HTTPURLConnection;
import be.jalrovan.doip.queue.TDSOutputMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MitsubishiDriver extends AircoDriver {
	/**
	 * MitsubishiDriverSensor.getSpeed compares reported fan speeds against these constants;
	 * SPEEDMED uses the same text as an air-direction value.
	 */
	public static String SPEEDLOW = "LOW";
	public static String SPEEDMED = "MID2";
	public static String SPEEDHIGH = "HIGH";

	/**
	 * Filled by setSensors; until then run would post an empty body.
	 */
	private String xmlGetAll = "";

	private String xmlStartGet = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Packet><Command>getRequest</Command><DatabaseManager>";
	private String xmlStartSet = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Packet><Command>setRequest</Command><DatabaseManager>";
	private String xmlEnd = "</DatabaseManager></Packet>";

	/**
	 * Built once in the constructor; if the factory rejects a feature, docBuilder stays null.
	 */
	DocumentBuilderFactory docBuilderFactory;
	DocumentBuilder docBuilder;
	
	public MitsubishiDriver(String ip, int port, AircoInterface parent) {
		ipAddress = ip;
		mPortNr = port;
		mInterface = parent;
		try {
			// The features are set before newDocumentBuilder so that the builder picks them up.
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			// responses come from the network, so external entities are not resolved
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilder = docBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			TDSMain.cu.log.error(
					"MitsubishiDriver: ParserConfigurationException occured while parsing XML string");
		}
		
	}

	@Override
	public void setSensors(Hashtable sensors) {
		// Each call rebuilds the poll packet and replaces both maps, dropping earlier zones.
		xmlGetAll = xmlStartGet;

		mSensorList = new HashMap(sensors.size());
		mSensorKeyList = new HashMap(sensors.size());

		Enumeration keysen = sensors.keys();
		Enumeration e = sensors.elements();
		// Relies on the key and element enumerations of the same Hashtable visiting the entries in
		// the same order, so that index belongs to tsen.
		while (e.hasMoreElements()) {
			Byte index = (Byte) keysen.nextElement();
			TempSensor tsen = (TempSensor) e.nextElement();
			// The zone is cast to a byte, so a zone of 300 becomes group 44; a second sensor in
			// the same zone replaces the map entries but adds another Mnet element.
			Byte sensID = new Byte((byte) tsen.mZone);

			mSensorList.put(sensID, new MitsubishiDriverSensor());
			mSensorKeyList.put(sensID, index);

			// A "*" for each attribute asks the controller to report that value for this group.
			xmlGetAll += "<Mnet Group=\"" + sensID.intValue()
					+ "\" Drive=\"*\" Mode=\"*\" SetTemp=\"*\""
					+ " InletTemp=\"*\" AirDirection=\"*\""
					+ " FanSpeed=\"*\" ErrorSign=\"*\"/>";
		}

		xmlGetAll += xmlEnd;
	}

	@Override
	public void run() {
		InputStream is = null;
		OutputStream os = null;
		HTTPURLConnection h = null;
		URL url = null;
		int[] MitsubishiIDs = null;

		while (needToStop == false) {
			try {
				// Check input queue
				TDSOutputMessage[] messages = null;
				byte cmd = 00;
				int teller = 0;
				boolean send = false;

				synchronized (inputQueue) {
					if (inputQueue.size() > 0) {
						send = true;
						messages = new TDSOutputMessage[inputQueue.size()];
						MitsubishiIDs = new int[inputQueue.size()];

						// The first message fixes cmd; later messages with the same command are
						// moved into the batch, and i-- revisits the slot that the removal
						// shifted. Example: queue [A(22), B(5), C(22)] gives batch [A, C] and
						// leaves [B].
						TDSOutputMessage m = (TDSOutputMessage) inputQueue.get(0);
						inputQueue.remove(0);
						cmd = m.mCommand;
						messages[teller] = m;
						teller++;

						for (int i = 0; i < inputQueue.size(); i++) {
							TDSOutputMessage mess = (TDSOutputMessage) inputQueue
									.get(i);
							if (mess.mCommand == cmd) {
								messages[teller] = mess;
								teller++;
								inputQueue.remove(i);
								i--;
							}
						}
					}

				}

				// send queued messages as XML to server

				String tosend = "";

				if (messages != null) {
					// Only command 22 builds a setRequest; batched messages with any other command
					// are taken off the queue but add no packet content.
					switch (cmd) {
					case 22:
						tosend += xmlStartSet;
						for (int i = 0; i < teller; i++) {
							if (messages[i] != null) {
								// A report device that is not an ExternalTempSensor throws here
								// and ends the round in the generic catch.
								ExternalTempSensor sens = (ExternalTempSensor) messages[i].mReportDev;

								tosend += "<Mnet Group=\"" + sens.mZone + "\" ";

								// control power
								String pow = "ON";
								// Protection forces the unit off even when power is requested.
								if (!sens.mPower || sens.mProtection) {
									pow = "OFF";
								}
								tosend += "Drive=\"" + pow + "\" ";

								// control mode
								String mode = getSensMode(sens);
								tosend += "Mode=\"" + mode + "\" ";

								// control target
								double val = ((double) sens.mDisplayTarget / 10.0) - 273.0;
								int setT = (int) val;
								tosend += "SetTemp=\"" + setT + "\" ";

								// Outside 17..28 for HEAT or 19..30 for COOL, the cached SetTemp
								// is set to "0", so the next status report differs from the cache
								// and is passed on to the interface.
								if ((mode.equals("HEAT") && (setT < 17 || setT > 28))
										|| (mode.equals("COOL") && (setT < 19 || setT > 30))) {
									MitsubishiDriverSensor mds = (MitsubishiDriverSensor) mSensorList
											.get(new Byte((byte) sens.mZone));

									mds.SetTemp = "0";
								}

								// control direction
								String dir = getSensDirection(sens);
								tosend += "AirDirection=\"" + dir + "\" ";

								// control speed
								String speed = getSensSpeed(sens);
								tosend += "FanSpeed=\"" + speed + "\"/>";

							} else {
								MitsubishiIDs[teller] = -1;
							}
						}
						tosend += xmlEnd;
						break;
					default:
						break;
					}
				} else {
					tosend = xmlGetAll;
				}

				boolean interrupted = false;
				// Sleeps only when nothing was queued, so commands go out at once. When sleep
				// returns true, this round's request is skipped.
				if (!send)
					interrupted = sleep(10000);

				if (needToStop)
					break; // exit if we stopped executing and we need to
				// shutdown

				if (!interrupted) {
					// The URL is rebuilt every round, so a changed address or port takes effect on
					// the next request.
					url = new URL("http://" + ipAddress + ":" + mPortNr
							+ "/servlet/MIMEReceiveServlet");
					h = new HTTPURLConnection(url, 10000, 10000);
					h.setRequestMethod("POST");

					// Content-length is the ASCII byte count, which matches what is written.
					byte bytes[] = tosend.getBytes("ASCII");
					h.setRequestProperty("Content-type", "text/xml");
					h.setRequestProperty("Content-length",
							(new Integer(bytes.length)).toString());
					h.setDoOutput(true);
					os = h.getOutputStream();
					os.write(bytes);
					os.flush();

					h.connect();
					// After a one-second pause the response is read; if the sleep was interrupted,
					// the response is not read and the connection is dropped.
					interrupted = sleep(1000);
					if (needToStop)
						break; // exit if we stopped executing and we need to
					// shutdown

					if (!interrupted) {
						is = h.getInputStream();
						h.getResponseMessage();
						// A negative content length makes readBody return null, which ends in the
						// warning below.
						int lengte = h.getContentLength();
						byte bytes2[] = readBody(is, lengte);
						if (bytes2 != null) {
							String result = new String(bytes2, "ASCII");

							readXml(result, MitsubishiIDs);
						} else {
							TDSMain.cu.log.warn(
									"Failed to read response from Mitsubishi driver");
						}

						// After an exchange that follows an error, clearing InletTemp and
						// ErrorSign makes the next report differ from the cache, so every group is
						// forwarded again once the error is cleared.
						if (mInterface.getError() != 0) {
							Iterator e = mSensorList.values().iterator();
							while (e.hasNext()) {
								MitsubishiDriverSensor mdsen = (MitsubishiDriverSensor) e
										.next();
								mdsen.InletTemp = "";
								mdsen.ErrorSign = "";
							}
							mInterface.setError((byte) 0);
						}

					}
					h.disconnect();
				}

			} catch (MalformedURLException mfue) {
				TDSMain.cu.log.error( "Error in Mitsubishi Driver: URL Malformed");
			} catch (IOException ioe) {
				int code = 0;
				try {
					code = h.getResponseCode();
				} catch (IOException e) {
				}
				;

				// A 500 status is logged apart from other I/O failures, which are reported as an
				// unreachable interface.
				if (code == 500) {
					TDSMain.cu.log.error( "Received HTTP Error code 500 from ");
				} else {
					if (url != null)
						TDSMain.cu.log.error(
								"Mitsubishi Interface not found on " + url.toString());
					else
						TDSMain.cu.log.error( "Mitshubishi Interface not found");
				}

				// Error 111 stays set until a later successful exchange clears it.
				mInterface.setError((byte) 111);
			} catch (Exception e) {
				TDSMain.cu.log.error( "Error in Mitshubishi");
			} finally {
				try {
					if (os != null)
						os.close();
					if (is != null)
						is.close();
				} catch (IOException e) {
				}
				;
				if (h != null)
					h.disconnect();
			}
		}

	}

	/**
	 * Each Mnet element is handled on its own; an exception stops the remaining elements and is
	 * only printed.
	 */
	private void ProcessStatusReport(Document doc) {
		try {
			NodeList groups = doc.getElementsByTagName("Mnet");

			for (int i = 0; i < groups.getLength(); i++) {
				Node group = groups.item(i);
				ProcessStatusReport(group);
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	private void ProcessStatusReport(Node group) {

		NamedNodeMap map = group.getAttributes();

		// Group is read with Byte.decode, so it must fit -128..127 to match the keys from
		// setSensors; unknown groups are ignored. A missing attribute throws and skips the
		// remaining groups of the packet.
		String temp = map.getNamedItem("Group").getNodeValue()
				.replaceAll("\"", "");
		Byte sensID = Byte.decode(temp);

		if (mSensorList.containsKey(sensID)) {
			MitsubishiDriverSensor mds = (MitsubishiDriverSensor) mSensorList
					.get(sensID);

			// The array positions match the index constants of MitsubishiDriverSensor (Drive 0
			// through ErrorSign 6); quotes are stripped from every value.
			String Data[] = new String[7];
			Data[0] = map.getNamedItem("Drive").getNodeValue()
					.replaceAll("\"", "");
			Data[1] = map.getNamedItem("Mode").getNodeValue().replaceAll("\"", "");
			Data[2] = map.getNamedItem("SetTemp").getNodeValue()
					.replaceAll("\"", "");
			Data[3] = map.getNamedItem("InletTemp").getNodeValue()
					.replaceAll("\"", "");
			Data[4] = map.getNamedItem("AirDirection").getNodeValue()
					.replaceAll("\"", "");
			Data[5] = map.getNamedItem("FanSpeed").getNodeValue()
					.replaceAll("\"", "");
			Data[6] = map.getNamedItem("ErrorSign").getNodeValue()
					.replaceAll("\"", "");

			// The flags are inlet temperature, settings and error sign, and the interface is
			// updated only when at least one of them changed. It is given the caller's original
			// key from mSensorKeyList, not the group number.
			boolean[] result = mds.DataChanged(Data);
			if (result[0] || result[1] || result[2])
				mInterface.updateSensor((Byte) mSensorKeyList.get(sensID), mds,
						result);
		}

	}

	/**
	 * setResponse packets are accepted without any processing.
	 */
	private void ProcessSetReport(Document doc, int[] mitsubishiIDs) {
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192 and returns null if length is negative
	 * or the stream ends early. Example: 10000 bytes arrive as 8192 and then 1808. A length of 0
	 * gives an empty array.
	 */
	private static byte[] readBody(InputStream is, int length) throws IOException {
		if (length < 0)
			return null;
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = is.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
				break;
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return remaining == 0 ? buf.toByteArray() : null;
	}

	/**
	 * Mode byte 0x5e picks AUTO when the external auto mode is set, otherwise COOL or HEAT from
	 * the cooling flag; any unlisted byte becomes HEAT.
	 */
	private String getSensMode(TempSensor sens) {
		switch (sens.mMode) {
		case (byte) 0x5e:
			if (sens.mExternalAutoMode)
				return "AUTO";
			if (sens.mCooling)
				return ("COOL");
			return ("HEAT");
		case (byte) 0x5f:
			return ("HEAT");
		case (byte) 0x60:
			return ("COOL");
		case (byte) 0x69:
			return ("FAN");
		case (byte) 0x6c:
			return ("DRY");
		default:
			return ("HEAT");
		}

	}

	private String getSensSpeed(ExternalTempSensor sens) {
		byte interfSetting = sens.getInterfaceSetting();
		// Only bits 4–6 count: 0x25 & 0x70 = 0x20 gives MID2, all three bits give AUTO, and other
		// combinations such as 0x30 fall back to LOW.
		switch (interfSetting & 0x70) {
		case 0x10:
			return SPEEDLOW;
		case 0x20:
			return SPEEDMED;
		case 0x40:
			return SPEEDHIGH;
		case 0x70:
			return "AUTO";
		default:
			return ("LOW");
		}
	}

	private String getSensDirection(Sensor sens) {
		// Directions 0–2 have names, -1 means swing, and every other value, including 3, becomes
		// VERTICAL.
		switch (sens.mDirection) {
		case 0:
			return "HORIZONTAL";
		case 1:
			return "MID1";
		case 2:
			return "MID2";
		}

		if (sens.mDirection == -1) {
			return "SWING";
		}
		return "VERTICAL";

	}

	private void readXml(String xml, int[] mitsubishiIDs) {
		Document doc = null;
		try {
			// A parse failure is logged and leaves doc null, so nothing is processed for this
			// response.
			doc = docBuilder.parse(new InputSource(new StringReader(xml)));
		} catch (SAXException e) {
			TDSMain.cu.log.error(
					"MitsubishiDriver: Failed to parse XML String");
		} catch (IOException e) {
			TDSMain.cu.log.error(
					"MitsubishiDriver: IOException occured while parsing XML string");
		}

		try {
			if (doc != null) {
				// The command is taken from the first Command element; if there is none, the
				// resulting exception is only printed.
				NodeList packet = doc.getElementsByTagName("Command");

				Node p = packet.item(0);

				String command = p.getTextContent();

				if (command.equals("setResponse")) {
					ProcessSetReport(doc, mitsubishiIDs);
				} else {
					if (command.equals("getResponse")) {
						ProcessStatusReport(doc);
					} else {
						TDSMain.cu.log.error(
								"Received unknown command from Mitsubishi Interface, command = "
										+ command);
					}
				}
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}

	}
}
