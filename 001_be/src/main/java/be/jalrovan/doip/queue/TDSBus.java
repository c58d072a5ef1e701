/*
 * Drives one numbered bus device: a sender thread takes queued output messages in order and writes
 * them to the device, while a TDSBusListener on the same device reads replies and keeps
 * per-address status. The constructor opens the device and creates the listener, using one shared
 * RandomAccessFile descriptor on G3 and separate streams otherwise. startBus registers the bus in
 * TDSMain.cu and starts the thread, whose run starts the listener and then loops on process, pop
 * and sendData. send and pop share outputQ as their monitor: send notifies and pop waits. stop
 * raises needToStop, closes both streams, waits for the listener and wakes any thread blocked in
 * pop.
 */
package be.jalrovan.doip.queue;

import be.jalrovan.TDSMain;
import be.jalrovan.TTOSVersion;
import be.jalrovan.doip.devices.displays.ServusScreen;
import be.jalrovan.doip.devices.displays.TouchScreen;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.interfaces.InterfaceInfo;
import be.jalrovan.javahelperclasses.UByte;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Vector;

public class TDSBus implements Runnable {
	public TDSBusListener listener;
	protected OutputStream outputStream;
	/**
	 * FIFO of pending TDSOutputMessage objects; it is also the monitor used by send, pop,
	 * clearQueue, waitUntilEmpty and the notifyAll in stop.
	 */
	private Vector outputQ = new Vector();

	/**
	 * Baud codes for setBaudRate; outside G3 the code travels as the byte after 0xFF, and on G3 as
	 * the last byte of the system-bus message.
	 */
	public static final int BAUD_9600 = 101;
	public static final int BAUD_57600 = 102;
	/**
	 * Also sizes the listener's receive buffers.
	 */
	public static final int MAX_MSG_DATALEN = 512;

	protected boolean needToStop = false;
	/**
	 * Lets stop run its body once, whether it is reached from run's exit or from stopAllBuses.
	 */
	private boolean isDisposed = false;

	protected byte busNumber;

	protected String filename;

	/**
	 * Set only on the G3 path; the output stream and the listener both wrap its descriptor, so
	 * closeOutputStream closes it as well.
	 */
	RandomAccessFile busFile = null;

	public TDSBus(String devs, byte busNumber) {
		this.busNumber = busNumber;
		filename = devs;

		if (TDSMain.cu.ttOSVersion.get() != TTOSVersion.Version.G3)
			setup();
		else
			setupG3();
	}

	public int getBusNr() {
		return this.busNumber;
	}

	protected void setupG3() {
		boolean noException = true;

		// Retries every 500 ms until initBusG3 returns without throwing, so the constructor does
		// not return until the device opens; each failure closes whatever was opened before
		// retrying.
		do{
			noException = true;

			try{
				Thread.sleep(500);
				this.initBusG3();
			}catch(Exception e){
				TDSMain.cu.log.critical("BUS " + busNumber + ": unable to open for writing");
				closeOutputStream();
				noException = false;
			}
		}while(noException != true);
	}

	private void initBusG3() throws IOException{

		busFile = new RandomAccessFile(this.filename, "rw");
		outputStream = new FileOutputStream(busFile.getFD());

		try {
			Thread.sleep(300);
		} catch (Exception e) {
		}

		listener = new TDSBusListener(busFile.getFD(), busNumber);

		TDSMain.cu.log.debugBus(busNumber,"Initialized G3 bus "+busNumber,false);
	}

	protected void setup() {
		try {
			Thread.sleep(500); // Time needed to startup BUS
			// Opened in append mode; the listener opens the same path separately for reading, and
			// on failure listener stays null.
			outputStream = new FileOutputStream(this.filename, true);

			try {
				Thread.sleep(300);
			} catch (Exception e) {}

			listener = new TDSBusListener(this.filename, busNumber);
		} catch (Exception e) {
			TDSMain.cu.log.critical("BUS " + busNumber + " unable to open for writing");
			closeOutputStream();
		}
	}

	public static void startBus(TDSBus bus) {
		// The bus number indexes both busses and busthreads, and the thread is named busthread
		// plus that number.
		TDSMain.cu.busses[bus.getBusNr()] = bus;
		TDSMain.cu.busthreads[bus.getBusNr()] = new Thread(bus, "busthread"
				+ bus.getBusNr());
		TDSMain.cu.busthreads[bus.getBusNr()].start();
	}

	public static void stopAllBuses() {
		for (TDSBus bus : TDSMain.cu.busses) {
			if(bus!=null)
				bus.stop();
		}
	}

	/** Stop Bus */
	protected void stop() {
		try {
			if (!isDisposed) {
				// Flags are raised first so that the listener loop and pop can exit once they are
				// woken.
				needToStop = true;

				TDSMain.cu.log.info("Stop requested for bus " +  busNumber);
				if (listener != null)
					listener.needToStop = true;
				byte[] sndbfr = new byte[2];
				// Stop command only for G2 interfaces
				if (TDSMain.cu.ttOSVersion.get() != TTOSVersion.Version.G3 && listener != null) {
					sndbfr[0] = (byte) 0xFF;
					sndbfr[1] = (byte) 0xFF;

					write(sndbfr);
				}

				// Closing input can unblock a listener stuck in read; join then waits at most 2 s.
				if (listener != null)
					listener.closeInputStream();
				closeOutputStream();

				if (listener != null) {
					listener.join(2000);
					if (listener.isAlive())
						TDSMain.cu.log.error("unable to stop bus listener for bus " + busNumber);
				}

				isDisposed = true;
				// pop waits on outputQ, so this wakes it to see needToStop and return null.
				synchronized (outputQ) {
					outputQ.notifyAll();
				}
			}
		} catch (Exception e) {
			TDSMain.cu.log.error("problem to stop bus listener");
		}
	}
	
	protected void closeOutputStream(){
		try {
			if(busFile != null){
				TDSMain.cu.log.info("Closing FD " + busFile.getFD());
				busFile.close();
			}
			if(outputStream != null)
				outputStream.close();
			
			
		} catch (IOException e) {
			TDSMain.cu.log.error("BUS " + busNumber + ": could not successfully close", e);
		}		
	}

	public void setBaudRate(int baud) {
		if(TDSMain.cu.PCDebug)return;
		if(TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3){
			if(TDSMain.cu.systemBus == null){
				TDSMain.cu.log.error("SYSTEMBUS not present. BUS " + busNumber + " failed to set the baudrate to " + baud);
				return;
			}
			
			// The code is cut to a short and spread over four bytes, high first; for example code
			// 101 on bus 2 gives {12, 1, 0, 0, 0, 101}.
			short ns_baud = (short)baud;
			short BAUD_RATE_MSG_SIZE = 6; //SEND; BUS; DATA0; DATA1; DATA2; DATA3;
			
			byte[] baudRateMessage = new byte[BAUD_RATE_MSG_SIZE];
			// The message goes out through the system bus rather than this bus, with byte 1
			// carrying busNumber minus one.
			baudRateMessage[0] = 12;
			baudRateMessage[1] = (byte) (busNumber-1); 
			baudRateMessage[2] = (byte)((ns_baud & 0xFF000000L) >> 32);
			baudRateMessage[3] = (byte)((ns_baud & 0x00FF0000L) >> 16);
			baudRateMessage[4] = (byte)((ns_baud & 0x0000FF00L) >> 8); 
			baudRateMessage[5] =(byte)((ns_baud & 0x000000FFL));
			
			TDSMain.cu.log.debugBus(busNumber,"BUS G3 " + busNumber +  " setting the baudrate to " + ns_baud,false);
			TDSMain.cu.systemBus.directSend(baudRateMessage);
			return;
		}
		
		// Written straight to this bus as -1 (0xFF) followed by the code; -1 from directSend means
		// the write threw.
		int res = directSend(new byte[] { -1, (byte) baud });
		if (res == -1)
			TDSMain.cu.log.error("BUS " + busNumber +  " failed to set the baudrate to " + baud);
		
	}

	/**
	 * Adds the first send bytes as signed values and keeps the low 8 bits, e.g. {0x10, (byte)0xF0}
	 * gives 16 + (-16) = 0; if send exceeds the array, the exception is logged and the partial sum
	 * is returned.
	 */
	public static byte checkSum(byte buffer[], int send) {
		int i;
		int chsum = 0;
		try {
			for (i = 0; i < send; i++)
				chsum += buffer[i];
		} catch (Exception e) {
			TDSMain.cu.log.warn("Checksum not complete");
		}
		return (byte) chsum;
	}

	/** Send msg to this Bus, address in msg */
	public void send(TDSOutputMessage m) {
		this.send(m, false);
	}

	/** Send  msg to this Bus, address in msg */
	public void send(TDSOutputMessage m, boolean addend) {
		synchronized (outputQ) {
			// contains uses equals, so an equal message already queued keeps its place, unless
			// addend is set, in which case it moves to the tail.
			if (outputQ.contains(m) == false) {
				outputQ.addElement(m);
				outputQ.notify();
			} else if (addend) {
				outputQ.removeElement(m);
				outputQ.addElement(m);
				outputQ.notify();
			}
		}
	}

	/** Pop next mmsg from bus-queue */
	public TDSOutputMessage pop() {
		// Blocks until a message is queued and returns the head; it returns null only after
		// needToStop is set, and messages still queued are returned first.
		synchronized (outputQ) {
			do {
				if (outputQ.size() != 0) {
					try {
						TDSOutputMessage omsg = (TDSOutputMessage) outputQ.elementAt(0);
						outputQ.removeElementAt(0);
						return omsg;
					} catch (ArrayIndexOutOfBoundsException e) {
						TDSMain.cu.log.error("BUS " + busNumber + " out of bound");
					} catch (Exception e) {
						TDSMain.cu.log.error("BUS " + busNumber + " Fault OutputMsg " + e.getMessage());
					}
				}
				try {
					outputQ.wait();
				} catch (InterruptedException e) {
				} catch (Exception e) {
					TDSMain.cu.log.error("BUS " + busNumber + " Problem OutputMsg " + e.getMessage());
				}
			} while (needToStop == false);
			return null;
		}
	}

	protected void process() {
		TDSOutputMessage m = null;
		byte[] sndbfr = null;
		m = this.pop();
		if (m != null) {
			try {
				// If CreateMsg throws, sndbfr stays null and the following sendData and resend
				// check throw, which their catch blocks log.
				sndbfr = m.CreateMsg();
			} catch (Exception e) {
				TDSMain.cu.log.error("TDSBus process createMsg failed cmd="+ m.mCommand+" info="+m.mInfo, e);
			}
		}

		if (m != null) {
			try {
				this.sendData(sndbfr);
			} catch (Exception ex) {
				// if error updateInterface
				TDSMain.cu.log.error("TDSBus process sendData failed cmd="+ m.mCommand+" info="+m.mInfo, ex);
			}

			try{

				// A message to address 0 whose command field is 0x1F is sent again, once per
				// attached ServusScreen on the new protocol, addressed to that screen's first
				// parent Interface.
				if (sndbfr[0] == 0x00 && (sndbfr[2] & 0x001F) == 0x001F && m.mTouchScreens != null) {
					Iterator i = m.mTouchScreens.iterator();
					while (i.hasNext()) {
						TouchScreen ts = (TouchScreen) i.next();
						if (ts instanceof ServusScreen && ts.mNewProtocol) {
							TDSOutputMessage limited = new TDSOutputMessage((Interface)ts.parents.get(0), m.mCommand, m.mReportDev, m.mInfo);
							byte[] lbuff = limited.CreateMsg();
							this.sendData(lbuff);
						}
					}
				}
			}catch(Exception e)
			{
				TDSMain.cu.log.error("Check or creation of additional send failed");
			}
		}
	}

	public void run() {
		// The listener starts here rather than in the constructor; the 200 ms pause comes before
		// the first send.
		if (listener != null)
			listener.start();
		try {
			Thread.sleep(200);
		} catch (Exception e) {
		}

		while (needToStop == false){
			process();
		}

		// When the loop exits, the bus thread disposes the bus itself.
		stop();
	}

	/**
	 * Makes up to three write attempts for the address in byte 0; each attempt saves that
	 * address's last error and, outside G3, zeroes it so that listener replies during the write
	 * start from 0.
	 */
	private void sendData(byte[] sndbfr) {
		int retry;
		byte previousError = 0;
		short buff0 = UByte.ByteToShort(sndbfr[0]);


		for (retry = 0; retry < 3; retry++) {
			try {
				synchronized (listener.interfaceInfos) {
					previousError = listener.interfaceInfos[buff0].getLastError();

					//We clear the error also when new programming is being sent
					//NBTpreprocessor wants all progress error of all interfaces.
					//Processdownload handles this when sending new progress data ("clearorseterror" is not called)
					if (TDSMain.cu.ttOSVersion.get() != TTOSVersion.Version.G3) {	
						listener.interfaceInfos[buff0].setLastError((byte) 0);
						listener.interfaceInfos[buff0].lastWarningAndError = 0;
					}
				}
				synchronized (this) {
					this.write(sndbfr);
				}

			} catch (Exception e) {
				//TODO: Retry is not working properly with old OS devices. data is read too fast on the bus. 
				//We take a small delay hoping that all data will be read correctly
				try {
					Thread.sleep(10);
				} catch (InterruptedException e3) {
				}
				synchronized (listener.interfaceInfos) {
					// Errors of 100 and above end the retries; a stored -128 is below 100 as a
					// signed byte, so it retries.
					if (listener.interfaceInfos[buff0].getLastError() < 100) {
						TDSMain.cu.log.error("AUTOBUS send to: " + sndbfr[0]
								+ " failed, try again (len=" + sndbfr.length
								+ ") (error="
								+ listener.interfaceInfos[buff0].getLastError() + ")inner exception = " + e.getMessage());
					} else
						break;
				}
				continue;
			}
			break;
		}
		//TODO: Retry is not working properly with old OS devices. data is read too fast on the bus. 
		//We take a small delay. 
		try{
			Thread.sleep(1);
		}catch(InterruptedException e3){}
		
		//Reset to the previous value
		synchronized (listener.interfaceInfos) {
			if (listener.interfaceInfos[buff0].getLastError() == 0
					&& previousError != 0
					&& TDSMain.cu.ttOSVersion.get() != TTOSVersion.Version.G3) {
				listener.interfaceInfos[buff0].setLastError(previousError);
				listener.clearOrSetError(buff0,
						getCommandFromSendBuffer(sndbfr), (byte) 0);
			}
		}

	}

	/**
	 * The command is the low five bits of byte 2; 0x1F marks an extended command held in byte 3,
	 * e.g. byte 2 = 0x23 gives 3 and byte 2 = 0x3F gives buffer[3].
	 */
	static byte getCommandFromSendBuffer(byte[] buffer) {
		byte cmd = (byte) (buffer[2] & 0x1f);
		if (cmd == 0x1f)
			cmd = buffer[3];
		return cmd;
	}

	/**
	 * Bypasses the queue but takes the same lock as sendData's write so that frames don't
	 * interleave; returns -1 after 1 ms on IOException, otherwise 0 after 50 ms.
	 */
	public int directSend(byte[] sndbfr) {
		try {
			synchronized (this) {
				this.write(sndbfr);
			}
		} catch (IOException e) {
			//TODO: Inserted to make sure read has succeeded in 'old' buffers. can be removed when readlocking is implemented.
			try{
				Thread.sleep(1);
			}catch(InterruptedException e33){}
			return -1;
		}
		//TODO: Inserted to make sure read has succeeded in 'old' buffers. can be removed when readlocking is implemented.
		try {
			Thread.sleep(50);
		} catch (InterruptedException e33) {
		}
		return 0;
		
	}

	public void clearQueue() {
		synchronized (outputQ) {
			outputQ.clear();
		}		
	}

	/**
	 * Valid indexes are 0 to 199, the listener's table size.
	 */
	public InterfaceInfo getInterfaceInfo(int index) {
		return listener.interfaceInfos[index];
	}

	/**
	 * Marks the address busy (1), or timed out (-128) if its status was already nonzero, sends,
	 * then polls the status that clearOrSetError overwrites when a reply arrives.
	 */
	public void searchInterface(byte[] buffer, boolean fromDiagnostics) {
		int teller;
		int nr = -1;
		try {
			nr = UByte.ByteToShort(buffer[0]);
			if (listener.interfaceInfos[nr].lastWarningAndError == 0)
				listener.interfaceInfos[nr].lastWarningAndError = 1; //BUSY
			else
				listener.interfaceInfos[nr].lastWarningAndError = -128; //Timeout

			if(fromDiagnostics){
				// Diagnostic probes mute beep and log writes; both the normal path and the catch
				// path turn them back on.
				TDSMain.cu.mIOCommands.mBeep = false;
				TDSMain.cu.log.write = false;
			}
			
			int res = this.directSend(buffer);
			
			
			teller = 0;
			if (TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3) {
				// G3 only: up to 25 polls of 30 ms, about 750 ms.
				while (teller < 25
						&& (listener.interfaceInfos[nr].lastWarningAndError == -128 || listener.interfaceInfos[nr].lastWarningAndError == 1)) {
					teller++;
					try {
						Thread.sleep(30);
					} catch (Exception e) {
					}
				}
			}

			//3 iterations of 50ms equal about 150ms.
			teller = 0;
			// After a successful directSend, wait up to about 150 ms more for the interface's answer.
			if (res == 0) {
				while (teller < 3
						&& (listener.interfaceInfos[nr].lastWarningAndError == 1 || listener.interfaceInfos[nr].lastWarningAndError == -128)) {
					teller++;
					try {
						Thread.sleep(50);
					} catch (Exception e) {
					}
				}
			}

			//If we timed out or got a busy and direct send was succesful clear the error
			if ((listener.interfaceInfos[nr].lastWarningAndError == 1 || listener.interfaceInfos[nr].lastWarningAndError == -128) && res == 0)
				listener.interfaceInfos[nr].lastWarningAndError = 0;
			
			if(fromDiagnostics){
				TDSMain.cu.mIOCommands.mBeep=true;
				TDSMain.cu.log.write = true;
			}

		} catch (Exception e) {
			
			
			if(fromDiagnostics){
				TDSMain.cu.mIOCommands.mBeep=true;
				TDSMain.cu.log.write = true;
			}
			TDSMain.cu.log.error("Error searching interface busnr = " + busNumber + ", adres = " + nr);
		}

	}

	/* Clear Error and warning */
	public void clearInterfaceInfo() {
		// Sets every one of the 200 entries to -128 in both fields; does nothing while there is no
		// listener.
		if (listener == null)
			return;

		for (int i = 0; i < listener.interfaceInfos.length; i++ ){
			listener.interfaceInfos[i].lastWarningAndError = -128;
			listener.interfaceInfos[i].setLastError((byte)-128);
		}
	}
	
	/**
	 * Polls up to 50 times at 100 ms, about 5 s, and only logs a warning if messages remain; a
	 * message already popped and being written counts as gone.
	 */
	public void waitUntilEmpty() {
		int i;
		for (i = 0; i < 50; i++){
			synchronized (outputQ) {
				if (outputQ.size() == 0)
					return;
			}
			try { // 100ms end condition
				Thread.sleep(100);
			} catch (Exception e) {
			}
		} //100ms end condition
		TDSMain.cu.log.warn("AUTOBUS: Queue not empty");
	}

	/**
	 * Holds no lock itself; sendData and directSend wrap it in synchronized (this).
	 */
	protected void write(byte[] sndbfr) throws IOException{
			outputStream.write(sndbfr);		
	}
}
