/*
 * Background loop that repeatedly sleeps and then asks the Communicator to send a heartbeat.
 * sendHeartbeatMessage returns the time the call took, and that time is subtracted from the
 * timeout to get the next sleep. isStopped() is checked again after each sleep, so no heartbeat is
 * sent once a stop has been requested.
 */
package be.jalrovan.audiointerface.communicator.io;

import be.jalrovan.audiointerface.async.AsynchronousRunnable;
import be.jalrovan.audiointerface.communicator.Communicator;
import be.jalrovan.audiointerface.util.Logger;

public class AsynchronousHeartBeatGuard extends AsynchronousRunnable {
	
	private Communicator communicator;
	private long timeout;
	private long timeToSleep;

	public AsynchronousHeartBeatGuard(Communicator communicator, long timeout) {
		super();
		this.communicator = communicator;
		this.timeout = timeout;
		timeToSleep = timeout;
	}


	@Override
	public void run() {
		Logger.debug("Starting new thread for " + this.getClass().getSimpleName());
		
		while(!isStopped()) {
			try {
				Thread.sleep(timeToSleep);
			} catch (InterruptedException e) {
				// Nothing to do here
			}
			if (!isStopped()){
				long overheadTime = communicator.sendHeartbeatMessage(timeout);

				// Example: a timeout of 30000 and an overhead of 4000 give a next sleep of 26000.
				// That keeps about one heartbeat per timeout period.
				if(overheadTime < timeout) {
					timeToSleep = timeout - overheadTime;
				}
				else {
					//the heartbeat took longer than the timeout, so try again in 10 seconds.
					timeToSleep = 10000;
				}
			}
		}
		Logger.warn("Audio heart beat stopping - no longer sending heart beat requests");
	}

}
