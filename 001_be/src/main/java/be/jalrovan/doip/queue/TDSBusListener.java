/*
 * Reads one bus on its own thread and keeps a 200-entry InterfaceInfo table indexed by bus
 * address, updating it from replies, version reports and error frames. On G3 a single read can
 * hold several messages, each behind a two-byte length, which onMessageReceived splits; on older
 * systems each read is handled as one message. Frames starting with 0xFF are replies, queued to
 * TDSMain.cu.inputQueue, and other frames carry an error code for the address in their first byte.
 * clearOrSetError, also called from TDSBus, updates the table under its monitor and passes changes
 * on to the matching Interface.
 */
package be.jalrovan.doip.queue;

import be.jalrovan.TDSMain;
import be.jalrovan.TTOSVersion;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.interfaces.InterfaceInfo;
import be.jalrovan.javahelperclasses.UByte;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class TDSBusListener extends Thread {
	/**
	 * Index equals bus address; the array is also the lock TDSBus.sendData takes.
	 */
	public final InterfaceInfo[] interfaceInfos;

	protected InputStream inputStream;

	protected byte busNumber; // Busnumber
	/**
	 * Set by TDSBus.stop; a G3 read blocked on the device ends only by close, error or a read of
	 * 0.
	 */
	protected boolean needToStop = false;
	/**
	 * Counts empty reads between pauses.
	 */
	private int errorCounter = 0;

	TDSBusListener(FileDescriptor fd, byte busNumber) {
		this(null, fd, busNumber);
	}

	TDSBusListener(String filename, byte busNumber) {
		this(null, filename, busNumber);
	}

	TDSBusListener(InputStream inputStream, String filename, byte busNumber) {
		// The two-argument constructors pass a null stream, which setup replaces; if opening fails
		// it stays null.
		super(filename); // Thread name
		this.busNumber = busNumber;

		interfaceInfos = new InterfaceInfo[200];

		for (int i = 0; i < 200; i++) {
			interfaceInfos[i] = new InterfaceInfo();
			interfaceInfos[i].busNr = busNumber;
			interfaceInfos[i].adressNr = (byte)i;
		}

		this.inputStream = inputStream;
		setup(filename, busNumber);

	}
	
	public InputStream getInputStream(){
		return inputStream;
	}

	private TDSBusListener(InputStream inputStream, FileDescriptor fd, byte busNumber) {
		// The thread is named after the descriptor's string form.
		super(fd.toString()); // Thread name
		this.busNumber = busNumber;

		interfaceInfos = new InterfaceInfo[200];

		for (int i = 0; i < 200; i++) {
			interfaceInfos[i] = new InterfaceInfo();
			interfaceInfos[i].busNr = busNumber;
			interfaceInfos[i].adressNr = (byte)i;
		}

		this.inputStream = inputStream;
		setup(fd);
	}

	protected void setup(String filename, byte busNumber) {
		try {
			inputStream = new FileInputStream(filename);
		} catch (Exception e) {
			TDSMain.cu.log.critical("BUS " + busNumber + ": unable to open device for reading!", e);
			closeInputStream();
		}
	}
	
	protected void setup(FileDescriptor fd){
		try {
			inputStream = new FileInputStream(fd);
		} catch (Exception e) {
			TDSMain.cu.log.critical("BUS " + busNumber + ": unable to open device for reading!", e);
			closeInputStream();
		}		
	}

	protected void closeInputStream(){
		try {
			if(inputStream != null)
				inputStream.close();
		} catch (IOException e) {
			TDSMain.cu.log.critical("BUS " + busNumber + ": could not successfully close", e);
		}		
	}

	/**
	 * Each record is a big-endian short length and its payload: the limit is narrowed to that
	 * payload, the payload is copied out and passed on with length minus one as its count (length
	 * 5 gives count 4), then the limit is restored and the position moved past it.
	 */
	private void onMessageReceived(ByteBuffer messageAsBuffer, byte[] singleMessageBuffer) {
		int newPosition;
		int oldLimit = messageAsBuffer.limit();
		int singleMessageLength;
		short length;

		while (messageAsBuffer.hasRemaining()) {
			length = messageAsBuffer.getShort();

			newPosition = (messageAsBuffer.position() + length);
			// A length that puts the limit past the 1560-byte capacity, or one above
			// MAX_MSG_DATALEN, throws; run's catch logs it and the thread ends.
			messageAsBuffer.limit(length + messageAsBuffer.position());
			singleMessageLength = messageAsBuffer.remaining();

			messageAsBuffer.get(singleMessageBuffer, 0, singleMessageLength);

			onSingleMessageReceived(singleMessageBuffer, singleMessageLength - 1);

			//Undo temporary restrictions. 
			messageAsBuffer.limit(oldLimit);
			messageAsBuffer.position(newPosition);
		}
	}

	public void run() {
		byte rcvbfr[] = new byte[TDSBus.MAX_MSG_DATALEN];
		int cnt;
		byte lengthBytes[] = new byte[2];

		try {

			short length;
			byte [] result = null;
			ByteBuffer messageAsBuffer = null;
			byte [] singleMessage = null;

			if(TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3){
				int MAXIMUM_DRIVER_BUFFER_SIZE = 1560;

				singleMessage = new byte[TDSBus.MAX_MSG_DATALEN];
				result = new byte [MAXIMUM_DRIVER_BUFFER_SIZE];
				messageAsBuffer = ByteBuffer.wrap(result);
			}

			while (!needToStop) {

				if (TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3) {
					int bytesRead;

					try {

						// A read of -1 or 0 ends the thread; the descriptor is shared with TDSBus, which closes it.
						bytesRead = inputStream.read(result);

						//TTOS driver is terminated.
						if(bytesRead == -1 || bytesRead == 0)
							return;
						
						messageAsBuffer.limit(bytesRead);						

						// Data read before mBusReady is dropped; clear then resets position and
						// limit for the next read.
						if(TDSMain.cu.mBusReady){
							onMessageReceived(messageAsBuffer, singleMessage);
						}
						
						messageAsBuffer.clear();

					} catch (Exception e) {
						TDSMain.cu.log.critical("BUS " + busNumber + ": Stopped with reading!", e);
						return;
					}

					//OLD OS version
				}else{
					// Each read is taken as one whole message; -1 at end of stream falls into the
					// empty-message branch.
					cnt = inputStream.read(rcvbfr);
					this.onSingleMessageReceived(rcvbfr, cnt);

				}//end OLD OS

			}
			// The input is closed here only when the loop ends through needToStop.
			this.closeInputStream();

		} catch (Exception e) {
			TDSMain.cu.log.critical("BUS " + busNumber + ": Stopped with reading!", e);
		}
	}

	//Successfully read a single message
	public void onSingleMessageReceived(byte [] rcvbfr, int cnt){
		int adres; 
		TDSInputMessage message;

		if((cnt>0)&&(needToStop==false)) {

			//	!!! Message received
			if(rcvbfr[0] == (byte) 0xFF) {
				// A reply: byte 1 is the sender, accepted only with more than two bytes and an
				// address from 1 to 199.
				adres = UByte.ByteToShort(rcvbfr[1]);

				if(cnt>2) {
					if(rcvbfr[1]!=(byte)0xFF) {
						message = new TDSInputMessage(busNumber, rcvbfr, cnt);

						if((adres > 0) && (adres < 200)) {

							// Ready refreshes the version info. An interface-log command goes to the
							// interface log (with DEBUG off, only when data[0] > 0) and is never
							// queued.
							if(message.command == BusCommands.Ready)
								this.processReady(message, adres);

							if(message.command == BusCommands.InterfaeLog){
								if (TDSMain.cu.DEBUG || (!TDSMain.cu.DEBUG && message.data[0] > 0))
									TDSMain.cu.log.processIntefaceLog(message);
							}else{
								// A reply clears the address's error before it is queued, and it
								// is queued only once mReadysSend is set.
								this.clearOrSetError(adres, message.command, (byte) 0);
								if(TDSMain.cu.mReadysSend == true)
									TDSMain.cu.inputQueue.push(message);
							}
						}else{
							TDSMain.cu.log.warn("Message received from "+adres+" ???????????");
						}
					}else
						TDSMain.cu.log.warn("Message received from 0xFF!!!!");
				}else
					TDSMain.cu.log.debugBus(busNumber, "Message received (EMPTY) msg from " + adres, true);

				//Error message received
			}else{ 
				// An error frame: byte 0 is the address, byte 1 the error code, and the command is
				// decoded as for sent frames.
				adres = UByte.ByteToShort(rcvbfr[0]);
				if(cnt>2) {
					if((adres > 0) && (adres < 200))
						this.clearOrSetError(adres, TDSBus.getCommandFromSendBuffer(rcvbfr), rcvbfr[1]);
				}else{
					TDSMain.cu.log.warn("Error Message received  on bus " + busNumber + "(EMPTY) msg from " + adres);
				}
			}
		}else{
			TDSMain.cu.log.debugBus(busNumber, "Received Empty Message or Stopping", true);

			// After each 1001 empty reads the counter resets and, unless stopping or in DEBUG, the
			// thread sleeps 1 s.
			if (++errorCounter > 1000)
			{
				errorCounter = 0;
				try{
					if(!needToStop && !TDSMain.cu.DEBUG){
						TDSMain.cu.log.warn("BUS " + busNumber + ": busy " + "(" + cnt +")");
						Thread.sleep(1000);
					}
				}catch(InterruptedException e) {}
				catch(Exception e) {}
			}
		}
	}

	/**
	 * Resets upgrading in every case; empty data zeroes tdsHigh, tdsLow and the first version, and
	 * data shorter than 3 bytes is only logged.
	 */
	private void processReady(TDSInputMessage message, int address) {
		int vercount;

		if(message.data == null || message.data.length == 0) {
			interfaceInfos[address].tdsHigh = 0;
			interfaceInfos[address].tdsLow = 0;
			interfaceInfos[address].versions[0] = 0;

		}else if (message.data.length >= 3)
		{

			// Top two bits set selects the extended layout: the low nibble is the version count,
			// bytes 1 to 4 are tdsHigh, tdsLow, hw and table, and versions start at byte 5. For
			// example 0xC3 copies data[5..7]; data that is too short is logged, and fields already
			// set are kept.
			if ((message.data[0] & 0xC0) == 0xC0)
			{ // Faster detection
				vercount = (message.data[0] & 0x0F);
				try{
					interfaceInfos[address].tdsHigh = message.data[1];
					interfaceInfos[address].tdsLow = message.data[2];
					interfaceInfos[address].hwVersion = message.data[3];
					interfaceInfos[address].tableVersion = message.data[4];
					System.arraycopy(message.data, 5, interfaceInfos[address].versions,0, vercount);
				}catch(Exception e){
					TDSMain.cu.log.warn("BUS " + busNumber +  " Wrong version data, len=" + message.data.length);
				}
			}else {
				//Old situation
				interfaceInfos[address].tdsHigh = message.data[0];
				interfaceInfos[address].tdsLow = message.data[1];
				interfaceInfos[address].versions[0] = message.data[2];
			}
		}else{
			TDSMain.cu.log.warn("BUS " + busNumber +  " Wrong info data, len=" + message.data.length);
		}

		interfaceInfos[address].upgrading = 0;
	}

	/**
	 * Any nonzero err below 100, negatives included since byte is signed, is logged as a retry
	 * count and stored as 0; only 100 to 127 are stored as the error.
	 */
	void clearOrSetError(int adres, byte command, byte err) {
		boolean update = false;
		byte tempError;
		Interface interf;

		synchronized (interfaceInfos) {
			
			//TODO: wait 100ms for all data on bus to arrive?????
			if (err == 0){
				tempError = 0;
			}
			else if (err < 100){
				tempError = 0;
				TDSMain.cu.log.warn("BUS "+ busNumber +": send "+err+" tries to intf "+adres+"  command="+ command);
			}
			else{
				tempError = err;
				TDSMain.cu.log.error("BUS "+ busNumber +": send errornr " + err + " to " + adres + "  command=" +  command);
			}

			if (interfaceInfos[adres].getLastError() != tempError) {
				interfaceInfos[adres].setLastError(tempError);
				update = true;
			}
			if (update) {
				// Reached only when the stored error changed; on a clear, the Interface is
				// reprogrammed unless the system is starting, reloading NBT or the command was
				// Ready.
				interf = (Interface) TDSMain.cu.interfaces.get(new BusAddress(busNumber, (byte)adres, TDSMain.cu.getCpu()));

				if (interf != null) {
					if(err == 0){
						if ((!TDSMain.cu.mStarting) && (TDSMain.cu.reloadNBT == false)
								&& interfaceInfos[adres].getLastError() != 1
								&& command != BusCommands.Ready) {
							//Ask the interface for its first ISREADY message. At startup it won't send it. 
							interf.programInterface(true);
						}
						interf.setError(tempError);

					}else {
						interf.setError(tempError);
					}
				}
			}
			// Always stores the raw err, even when nothing changed; searchInterface polls this
			// field.
			interfaceInfos[adres].lastWarningAndError = err;
		}
	}
}
