package be.jalrovan.doip.queue;

import be.jalrovan.TDSMain;
import be.jalrovan.TTOSVersion;
import be.jalrovan.doip.ethernet.cloud.connection.CloudConnector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Drives the beeper, red LED and heartbeat output by writing short text commands to /dev/iocmd; on
 * G3 systems every method returns early.
 */
public class TDSIOCommands implements Runnable {

	OutputStream tx = null;
	public Thread myThread;
	int mBeepTmo = 0;
	int mHBTmo = 1000;
	public boolean mBeep = true;

	// SCRIPT COMMANDS
	public static final byte SCRIPT_MERGE_LOGS = 1;
	public static final byte SCRIPT_SET_NET_TIME = 2;
	public static final byte SCRIPT_SAVE_TO_RTC = 3;
	public static final byte SCRIPT_CHECK_LOG_SIZE = 4;
	public static final byte SCRIPT_GET_IP = 5;

	private final static int LONG = 1700;
	private final static int PAUSE = 150;
	private final static int SHORT = 150;
	private final static int LONG_PAUSE = 2000;

	public TDSIOCommands() {
		// On G3 the stream is never opened and tx stays null.
		if (TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3) {
			return;
		}

		setupStream();
	}

	protected void setupStream() {
		File mFile;
		try {
			mFile = new File("/dev/iocmd");
		} catch (Exception e) {
			System.out.println("ERROR unable to acces IO-CMD");
			mFile = null;
		}
		// If opening fails, tx stays null; doCmd then catches and prints the failed write.
		try {
			tx = new FileOutputStream(mFile);
		} catch (FileNotFoundException e) {
			System.out.println("ERROR unable to acces IO-CMD");
		}
	}

	// Heartbeat patterns: each entry is the time in ms before the heartbeat
	// output toggles again. The pattern depends on the cloud connection state.
	private static final int[] DEFAULT_HEARTBEAT_PATTERN = { 2000, 2000 };
	private static final int[] CLOUD_CONNECTED_HEARTBEAT_PATTERN = { SHORT, SHORT, LONG, LONG_PAUSE };
	private static final int[] CLOUD_NOT_CONNECTED_HEARTBEAT_PATTERN = { SHORT, SHORT, SHORT, SHORT, SHORT, LONG_PAUSE };
	private int[] heartbeats = DEFAULT_HEARTBEAT_PATTERN;
	private int heartBeatPosition = 0;

	/**
	 * Each pass runs a pending beep, picks the next heartbeat delay, flips the heartbeat output
	 * and sleeps for that delay.
	 */
	public void run() {

		boolean toggle = true;

		if (TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3) {
			return;
		}

		try {
			while (true) {
				if (mBeepTmo != 0) {
					if (mBeep) {
						doCmd("3B1"); // Beep
					}

					doCmd("3E1"); // Red LED
					int tmo;
					synchronized (this) {
						tmo = mBeepTmo;
						mBeepTmo = 0;
					}
					try {
						// beep() interrupts this thread to cut the heartbeat sleep short, so this
						// sleep can also end early.
						Thread.sleep(tmo);
					} catch (Exception e) {
						// catch exception
					}

					doCmd("3B0"); // Beep off
					doCmd("3E0"); // Red Off
				} // beep

				// Startup, reload and servus states override the cloud patterns with a fixed blink
				// period of 200, 500 or 1000 ms.
				if (TDSMain.cu.mStarting) {
					mHBTmo = 200;
				} else if (TDSMain.cu.reloadNBT) {
					mHBTmo = 500;
				} else if (TDSMain.cu.mServusNBT) {
					mHBTmo = 1000;
				} else {
					// fill heartbeats based on the usage mode
					if (heartBeatPosition == 0) {
						toggle = true;
						if (TDSMain.cu.mCloudConnector != null && TDSMain.cu.mCloudConnector.isCloudConfigured()) {
							if (TDSMain.cu.mCloudConnector.getCloudConnectionStatus() == CloudConnector.CLOUD_RUNNING) {
								heartbeats = CLOUD_CONNECTED_HEARTBEAT_PATTERN;
							} else {
								heartbeats = CLOUD_NOT_CONNECTED_HEARTBEAT_PATTERN;
							}

						} else {
							heartbeats = DEFAULT_HEARTBEAT_PATTERN;
						}
					}
					mHBTmo = heartbeats[heartBeatPosition];
					heartBeatPosition++;
					if (heartBeatPosition >= heartbeats.length) {
						heartBeatPosition = 0;
					}
				}

				// Heartbeat output on or off
				if (toggle) {
					doCmd("3H1");
				} else {
					doCmd("3H0");
				}

				// Output state alternates every pass, so the connected pattern gives on 150, off
				// 150, on 1700, off 2000 ms. All patterns have an even length so cycles stay
				// aligned.
				if (true == toggle) {
					toggle = false;
				} else {
					toggle = true;
				}

				try {
					Thread.sleep(mHBTmo);
				} catch (Exception e) {
					// catch exception
				}
			}
		} // try
		catch (Exception e) {
			System.out.println("ERROR problem while running IO-CMD! : " + e.getMessage());
		} // catch

	} // run

	/**
	 * Turns on the beeper (if enabled) and red LED for the given time.
	 *
	 * @param milliSecTmo duration in milliseconds
	 */
	public void beep(int milliSecTmo) {
		// Ignored in PC debug mode and on G3; myThread must be set before this is called.
		if (!TDSMain.cu.PCDebug && TDSMain.cu.ttOSVersion.get() != TTOSVersion.Version.G3) {
			synchronized (this) {
				mBeepTmo = milliSecTmo;
			}
			myThread.interrupt();
		}
	}

	/**
	 * Write to i/o port alerts.
	 *
	 * @param scmd command string to write
	 */
	public void doCmd(String scmd) {
		if (TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3) {
			return;
		}

		// Shares this monitor with the mBeepTmo updates, so each command string is written whole.
		synchronized (this) {
			try {
				tx.write(scmd.getBytes());
			} catch (Exception e) {
				System.out.println("ERROR problem while accessing IO-CMD: " + e.getMessage());
			}
		}
	}

}
