/*
 * Executing it finishes at once with true; it only carries a wake time, which is read through
 * getWakeTime.
 */
package be.jalrovan.audiointerface.command;

public class SuspendCommand extends ExecutableCommand {

	private final long wakeTime;

	public SuspendCommand(long wakeTime) {
		this.wakeTime = wakeTime;
	}

	@Override
	protected boolean execute() {
		return true;
	}

	public long getWakeTime() {
		return wakeTime;
	}
}
