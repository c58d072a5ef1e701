package be.jalrovan.doip.queue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * PC debug replacement of the /dev/iocmd reader: commands written with writeToIOQueue (for
 * example "3PIT" or "2PR") and the command lines typed on standard input (the same text, until
 * end of input) are handed to processCommand on the "iocmd reader" thread.
 */
public class TDSPCDebugIOQueue extends TDSIOQueue {

	private static TDSPCDebugIOQueue instance;

	private final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<String>();

	public static synchronized TDSPCDebugIOQueue getInstance() {
		if (instance == null) {
			instance = new TDSPCDebugIOQueue();
		}
		return instance;
	}

	@Override
	protected void openIOCmdFile() {
		// there is no /dev/iocmd on a PC: standard input takes its place
		buff = new BufferedReader(new InputStreamReader(System.in));
	}

	public void writeToIOQueue(String command) {
		commands.add(command);
	}

	/**
	 * Queues each line typed on standard input; stops at end of input.
	 */
	private void readStandardInput() {
		try {
			String line;
			while ((line = buff.readLine()) != null) {
				writeToIOQueue(line.trim());
			}
		} catch (IOException e) {
			// standard input closed
		}
	}

	@Override
	public void run() {
		Thread typed = new Thread(this::readStandardInput, "iocmd stdin reader");
		typed.setDaemon(true);
		typed.start();
		try {
			while (true) {
				// The length character is not checked against the command (callers write "3PIT").
				char[] command = new char[20];
				String next = commands.take();
				next.getChars(0, Math.min(next.length(), command.length), command, 0);
				processCommand(command);
			}
		} catch (InterruptedException e) {
			// the reader stops
		}
	}
}
