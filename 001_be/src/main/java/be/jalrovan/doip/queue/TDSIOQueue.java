package be.jalrovan.doip.queue;

import be.jalrovan.TDSMain;
import be.jalrovan.TTOSVersion;
import be.jalrovan.doip.ethernet.cloud.connection.SshForwardingTunnelManager;
import be.jalrovan.doip.test.AccessTest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Reads commands from /dev/iocmd and dispatches them; does nothing on G3.
 */
public class TDSIOQueue implements Runnable {

	protected BufferedReader buff;

	public TDSIOQueue() {
		if (TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3) {
			return;
		}

		openIOCmdFile();
	}

	protected void openIOCmdFile() {
		try {
			File mFile = new File("/dev/iocmd");
			FileInputStream rx = new FileInputStream(mFile);
			buff = new BufferedReader(new InputStreamReader(rx));
		} catch (Exception e) {
			System.out.println("ERROR unable to access IO-CMD");
		}
	}

	@Override
	public void run() { //Parses the commands
		char[] command = new char[20];
		int bytesRead;
		if (TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3) {
			return;
		}

		try {
			while (true) {
				// Read command from buffer.
				bytesRead = buff.read(command);

				if (bytesRead > 0) {
					// The first character holds the expected command length
					if (command[0] - 48 == bytesRead) {
						processCommand(command);
					} else {
						TDSMain.cu.log
								.debug("IOCommand length incorrect (" + (command[0] - 48) + " <> " + bytesRead + ")");
					}
				} else {
					// sleep a tiny bit to avoid infinite loops wasting cpu time
					try {
						Thread.sleep(250);
					} catch (Exception e) {
						// catch exception
					}
				}
			}
		} catch (IOException e) {
			String errorMessage = "ERROR unable to run IO-CMD";
			if (TDSMain.cu != null && TDSMain.cu.log != null)
				TDSMain.cu.log.error(errorMessage, e);
			else
				System.out.println(errorMessage);
		}

	}

	/**
	 * Processes the commands inside the buffer.
	 *
	 * @param command command characters; the first one holds the length
	 */
	void processCommand(char[] command) {

		TDSMain.cu.log.debug("Processing IOCommand " + new String(command));

		int length = command[0] - 48;
		switch (command[1]) {
		case 'P':
			switch (command[2]) {
			case 'X':
				TDSMain.cu.log.warn("System stop request");
				// Short pauses before and after saving the log, then the whole process exits.
				try {
					// Give the log thread some time to catch up
					Thread.sleep(100);
					TDSMain.cu.log.StartSave(true);
					Thread.sleep(100);
				} catch (Exception e) {
					// catch exception
				}
				TDSMain.cu.log.warn("About to exit system");
				System.exit(0);
				break;

			case 'L':
				//Logs backup ram to disk
				TDSMain.cu.mBackUp.SaveLogNow();
				TDSMain.cu.mBackUp.WriteBackupToFile();
				break;

			case 'B':
				//Beeps
				TDSMain.cu.mIOCommands.mBeep = true;
				TDSMain.cu.mIOCommands.beep(100);
				break;
			case 'S':
				//Sets the servus state
				TDSMain.cu.setServusNBT();
				break;

			case 'R':
				//Sets the reload state
				TDSMain.cu.setReloadNBT();
				break;

			case 'C':
				//Clears the backup ram and reloads
				if (command[3] == 'L' && command[4] == 'B' && command[5] == 'U') {
					TDSMain.cu.mBackUp.ClearBURAM();
					TDSMain.cu.setReloadNBT();
				}
				break;

			case 'D':
				//Toggle debug
				TDSMain.cu.DEBUG = !TDSMain.cu.DEBUG;
				break;

			case 'T':
				//If we input a test command, process it.
				if (length > 3) {
					processTestCommand(command);
					break;
				}
				TDSMain.cu.logActiveThreads(false);
				break;

			case 'K':
				//We want to interrupt a certain thread
				if (command[3] == 'T') {
					TDSMain.cu.log.debug("Figuring out which thread to interrupt");
					//We choose the thread to interrupt
					int n;
					try {
						n = Integer.parseInt(new String(command, 4, length - 4));
					} catch (NumberFormatException | IndexOutOfBoundsException e) {
						TDSMain.cu.log.debug("Invalid thread number in IOCommand");
						break;
					}

					TDSMain.cu.log.debug("Requested thread is thread " + n);
					//We kill that thread
					TDSMain.cu.killCachedThread(n);
				}
				break;

			case 'I':
				//The forwarding tunnel has been created
				if (command[3] == 'T') {
					SshForwardingTunnelManager.getInstance().tunnelCreated();
				}
				break;
			case 'U':
				TDSMain.cu.mBackUp.WriteBackupToFile();
				break;

			default:
				break;

			}
			break;
		//request to broadcast the IP configuration
		case 'K':
			if (command[2] == '1') {
				broadCastIPInfo();
			}
			break;

		case 'S':
			if (command[2] == '1') {
				TDSMain.cu.mIOCommands.beep(500);
				broadCastIPInfo();
			}
			break;

		default:
			break;
		}
	} // processCommand(char[] command)

	/**
	 * Broadcasts the IP configuration to the network.
	 */
	public static void broadCastIPInfo() {

		DatagramSocket udpSender = null;

		try {
			udpSender = new DatagramSocket();

			String mac = TDSMain.cu.mMacAddress;
			String snr = TDSMain.cu.mSerieNummer;

			FileInputStream fis = new FileInputStream("/jalrovan/system/ipsetup.cf");
			// File size comes from available(); the buffer has 10 spare bytes, but only the first
			// nr are copied into the packet.
			int nr = fis.available();

			byte[] ipsetupbytes = new byte[nr + 10];
			fis.read(ipsetupbytes);
			fis.close();

			// read the resolv.conf file
			String dns = "resolv.conf";
			fis = new FileInputStream("/etc/resolv.conf");
			int nr2 = fis.available();

			byte[] dnsbytes = new byte[nr2 + 10];
			fis.read(dnsbytes);
			fis.close();

			// data = macaddress + serienr + ipsetup + resolv.conf
			byte[] bytes = new byte[mac.length() + snr.length() + nr + dns.length() + nr2];

			int i;

			// Each char is cast to a byte, so only its low 8 bits are sent.
			for (i = 0; i < mac.length(); i++) {
				bytes[i] = (byte) mac.charAt(i);
			}

			for (i = 0; i < snr.length(); i++) {
				bytes[i + mac.length()] = (byte) snr.charAt(i);
			}

			for (i = 0; i < nr; i++) {
				bytes[i + mac.length() + snr.length()] = ipsetupbytes[i];
			}

			for (i = 0; i < dns.length(); i++) {
				bytes[i + mac.length() + snr.length() + nr] = (byte) dns.charAt(i);
			}

			for (i = 0; i < nr2; i++) {
				bytes[i + mac.length() + snr.length() + nr + dns.length()] = dnsbytes[i];
			}

			// set the broadcast address
			byte[] badd = { -1, -1, -1, -1 };
			InetAddress add = InetAddress.getByAddress(badd);

			// create the broadcast packet
			DatagramPacket p = new DatagramPacket(bytes, bytes.length, add, 55955);

			// send the broadcast packet
			udpSender.send(p);

			// The socket is closed again in finally; closing an already closed DatagramSocket has
			// no effect.
			udpSender.close();
		} catch (Exception ie) {
			TDSMain.cu.log.error("Error occured while broadcasting IP configuration: " + ie.getMessage());
		} finally {
			if (udpSender != null) {
				udpSender.close();
			}
		}
	}

	/**
	 * Processes a test command. Always begins with 'T'
	 * @param command command characters
	 */
	private void processTestCommand(char[] command) {
		try {
			switch (command[3]) {
				//Start access test
			case 'A': {
				TDSMain.cu.log.debug("Need to start ACCESS TEST");
				AccessTest at = new AccessTest();
				// command[1] is always 'P' here, because test commands only arrive through the 'P'
				// group.
				at.runTest(command[1]);
				break;
			}
				//Toggle debug
			case 'D':
				TDSMain.cu.DEBUG = !TDSMain.cu.DEBUG;
				break;

				//Print active threads
			case 'T':
				TDSMain.cu.logActiveThreads(false);
				break;
			case 'G':
				TDSMain.cu.mServerMan.printConnectionDetails();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			TDSMain.cu.log.debug("Failed to execute test");
		}
	}
}
