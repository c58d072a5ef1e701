package be.jalrovan.doip.airco;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.sensors.ExternalTempSensor;
import be.jalrovan.doip.devices.sensors.TempSensor;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.util.SocketConnect;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Text protocol over TCP: each command ends in "\n\r", and the controller's ">" prompt, seen by
 * the listener, frees the next command. With nothing queued, unit status is polled with "ls2"
 * about every 5 seconds.
 */
public class CoolMasterNetDriver extends AircoDriver  {
	private OutputStream outStream = null;

	private Socket socket = null;
	
	volatile boolean mOKtoSend = true;
	
	private CoolMasterNetDriverListener mListener;

	CoolMasterNetDriver(String ip, int port, AircoInterface parent) {
		this.ipAddress = ip;
		mPortNr = port;
		mInterface = parent;
	}

	// Must return a unique sensor ID for ProSoft. We use the format Ln.zzz where n is
	// the system number and zzz the zone.
	private String coolMasterIdFromSens(TempSensor doipTemperatureSensor) {
		// Example: mSystem 0 and mZone 7 give "L0.007". Zones longer than three digits throw.
		char[] formattedZone = {'0', '0', '0'}; // 3 chars, 3 zero's. Initalize.
		char[] idAsArray = Integer.toString(doipTemperatureSensor.mZone).toCharArray();

		if (idAsArray.length > 3) {
			throw new IllegalArgumentException("Zone id size must be equal or smaller then 3");
		}
		
		// Right-aligns the digits into the zero-filled array.
		System.arraycopy(idAsArray, 0, formattedZone, 3 - idAsArray.length, idAsArray.length);
		
		return "L" + doipTemperatureSensor.mSystem + "." + new String(formattedZone);
	}
	
	@Override
	public void setSensors(Hashtable jalrovanSensors) {
		Enumeration     keySensor, e;
		Byte            ttId;
		TempSensor      ttTemperatureSensor;

		// ProSoft identifies the sensors by name (aka interfaceDevice) e.g. "L0.001"
		// We need a mapping to link the ProSoft deviceId to the jalrovan Id.
		mSensorList = new HashMap(jalrovanSensors.size());
		mSensorKeyList = new HashMap(jalrovanSensors.size());

		// keys() and elements() are walked in step, relying on them to pair up entry by entry.
		keySensor = jalrovanSensors.keys();
		e = jalrovanSensors.elements();
		
		while (e.hasMoreElements()) {
			// Keys must be Byte and values TempSensor; anything else throws ClassCastException.
			ttId = (Byte) keySensor.nextElement();
			ttTemperatureSensor = (TempSensor) e.nextElement();
			

			// Determine the sensor Id ("L0.001") for this jalrovan device
			String sensID = coolMasterIdFromSens(ttTemperatureSensor); 

			// Add information to the sensor list
			mSensorList.put(sensID, new CoolMasterNetDriverSensor());
			mSensorKeyList.put(sensID, ttId);
		}
	}

	@Override
	public void run() {
		while (!needToStop) {
			if (socket == null || !socket.isConnected()) {
				// Error 111 marks the interface as disconnected; handleInputMessages resets it to
				// 0 once connected.
				mInterface.setError((byte) 111);
				openConnection();
			}

			if (socket != null && socket.isConnected()) {
				try {
					handleInputMessages();
				} catch (InterruptedException e) {
					// just ignore and continue
				} catch (Exception e) {
					TDSMain.cu.log.error("HVAC net driver stopped " + e.getMessage());
				}
			}
		}

		closeConnection();
	}

	private void handleInputMessages() throws InterruptedException {
		// After recovering from an error, the cached room temperature and error sign are emptied
		// so the next report is seen as changed and pushed again.
		if (mInterface.getError() != 0) {
			for (Object sensObj : mSensorList.values()) {
				CoolMasterNetDriverSensor cmsen = (CoolMasterNetDriverSensor) sensObj;
				cmsen.measuredTemperature = "";
				cmsen.errorSign = "";
			}
		}
		mInterface.setError((byte) 0);

		TDSOutputMessage message = null;
		
		// Either process the next queued command or query the status
		synchronized (inputQueue) {
			if (!inputQueue.isEmpty()) {
				// Oldest command first.
				message = (TDSOutputMessage) inputQueue.get(0);
				inputQueue.remove(0);
			}
		}

		if (message != null) {
			switch (message.mCommand) {
			case 22: // AIRCO_SENDSETTINGS:
				ExternalTempSensor jalrovanSensor = (ExternalTempSensor)message.mReportDev;
				
				String sensID = coolMasterIdFromSens(jalrovanSensor);

				// power
				String pow = getSensorPower(jalrovanSensor);
				
				sendToCoolMasterNet(pow + " " + sensID);
				
				String mode = getSensorMode(jalrovanSensor);
				
				sendToCoolMasterNet(mode + " " + sensID);
				
				// mDisplayTarget is in tenths offset by 273; for example 2930 gives 293.0 - 273 =
				// 20.0.
				float val = jalrovanSensor.mDisplayTarget / 10.0F - 273.0F;
				
				sendToCoolMasterNet(  "temp " + sensID + " " + val);

				String speed = getSensorSpeed(jalrovanSensor);
				
				sendToCoolMasterNet(  "fspeed " + sensID + " " +  speed);
				
				
				break;
			case 23: // AIRCO_SETUPSETTINGS:
				TDSMain.cu.log.error("HVAC IP: Settings command not used (only for Airzone)");
				break;
			default:
				break;
			}
		} else {
		  sendToCoolMasterNet("ls2");
		}

		// more commands pending: handle them without waiting
		synchronized (inputQueue) {
			// Returning here skips the 5 s pause, so a backlog is sent back to back.
			if (!inputQueue.isEmpty())
				return;
		}
		if (!needToStop) {
			this.sleep(5000);
		}
		
		// An interrupt that arrived outside the pause is reported as InterruptedException, so
		// run() starts the next pass immediately.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}

	private void sendToCoolMasterNet(String commandToSend)  {

	  try {
	    // Cleared before writing; the listener sets it again on the ">" prompt. The wait below
	    // gives up after 20 × 125 ms = 2.5 s.
	    mOKtoSend = false;

	    String toSend = commandToSend + "\n\r";
	    byte[] bytes = toSend.getBytes( "ASCII" );

	    this.outStream.write(bytes);

	    // wait for response from controller
	    int mMaxCountdown = 20;
	    while (mMaxCountdown > 0 ) {
	      mMaxCountdown--;
	      sleep(125);
	      if (mOKtoSend) break;
	    }
	  } catch (IOException ie) {
	    closeConnection();
	  }
	}

	private void openConnection() {
		try {
			// Drops any previous socket and listener first, so that only one listener reads from
			// the controller.
			closeConnection();

			socket = SocketConnect.createAndConnectSocket(ipAddress, mPortNr);

			if (socket != null && socket.isConnected()) {
				// start listening thread
				mListener = new CoolMasterNetDriverListener(this, socket.getInputStream());
				mListener.startListener();
				
				this.outStream = socket.getOutputStream();
				TDSMain.cu.log.info("HVAC IP: Connected to :" + ipAddress + ":" + mPortNr);
				// Reset because a prompt owed on the old connection will never arrive.
				mOKtoSend = true;
			} else {
				// Every failed attempt, by any path, backs off 30 seconds before run() retries.
				sleep(30000);
			}
			sleep(500);
		} catch (UnknownHostException e) {
			TDSMain.cu.log.error("HVAC IP: Failed (UnknownHost) to connect to :" + ipAddress + ":" + mPortNr);
			sleep(30000);
		} catch (Exception e) {
			TDSMain.cu.log.error("HVAC IP: Failed to connect to :" + ipAddress + ":" + mPortNr);
			sleep(30000);
		}
	}

	private void closeConnection() {
		try {
			if (outStream != null) {
				this.outStream.close();
			}
			
			if (mListener != null) {
				mListener.stopListener();
			}
			
			if (socket != null) {
				this.socket.close();
			}
		} catch (IOException e) {
			// doesn't matter
		}
		// A closed socket still reports isConnected(), so run() reconnects only once it is gone.
		socket = null;
	}
	
	private String getSensorPower(ExternalTempSensor jalrovanSensor) {
		// TODO Log message if on protection
		if (jalrovanSensor.mPower == true && jalrovanSensor.mProtection == false) {
			return "on";
		} else {
			return "off";
		}
	}
	
	private String getSensorMode(ExternalTempSensor jalrovanSensor) {
		// 0x5E is "auto" only with external auto mode; otherwise it follows the cooling flag.
		// Unknown modes fall back to "heat".
		switch (jalrovanSensor.mMode) {
		case 0x60: return "cool";
		case 0x5F: return "heat";
		case 0x6C: return "dry";
		case 0x69: return "fan";
		case 0x5E: if( jalrovanSensor.mExternalAutoMode == true)
			return "auto";
			else 
				if (jalrovanSensor.mCooling)
					return "cool";
				else
					return "heat";
		}
		return "heat";
	}

	// Checks sensor speeds and returns sensor value
	private String getSensorSpeed(ExternalTempSensor jalrovanSensor) {
		byte interfaceSetting = jalrovanSensor.getInterfaceSetting();
		// Only bits 0x70 count; for example 0x45 & 0x70 = 0x40 gives "h". Other combinations fall
		// back to "l".
		switch (interfaceSetting & 0x70)
		{
		case 0x70:	return "a";
		case 0x40:  return "h";
		case 0x20:  return "m";
		case 0x10:  return "l";
		}
		return "l";
	}
	
}
