/*
 * Runs a background thread that sends every queued volume message through the interface's driver,
 * then waits up to mSleepTime milliseconds or until a new message is queued. addVolToQ and
 * removeVolFormQ change the queue under the same lock the thread holds while sending. Messages are
 * not taken off the queue when sent, so they are resent each cycle until removed. Start creates a
 * new thread on each call, and Stop sets the stop flag, interrupts the wait and joins for up to
 * ten seconds.
 */
package be.jalrovan.doip.audioip;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.queue.TDSOutputMessage;

import java.util.Vector;

public class VolumeDriver implements Runnable{
	private int mSleepTime = 100;
	Vector<TDSOutputMessage> volumeMsgQ = new Vector<TDSOutputMessage>();
	Thread mVolThread;
	AudioInterfaceIP mInterface;
	private boolean mNeedToStop = false;

	public VolumeDriver(AudioInterfaceIP interf) {
		mInterface = interf;
	}

	@Override
	public void run() {
		while (!mNeedToStop) {
			synchronized (volumeMsgQ) {
				if (volumeMsgQ.size() > 0) {
					for (int i = 0; i < volumeMsgQ.size(); i++) {
						mInterface.mDriver.send(volumeMsgQ.elementAt(i));
					}
				}
				
				try {
					// wait releases the queue lock so addVolToQ can get in, and its notify ends
					// the wait early.
					volumeMsgQ.wait(mSleepTime);
				} catch(InterruptedException e) {}
			}
		}
	}

	public void SetSleepInterval(int interval) {
		mSleepTime = interval;
	}

	public void addVolToQ(TDSOutputMessage msg) {
		byte zoneNr = msg.mMessageData[0];
		boolean alreadyInQ = false;
		synchronized(volumeMsgQ) {
			for ( int i = 0; i < volumeMsgQ.size(); i++ ) {
				TDSOutputMessage tmpVolMsg = volumeMsgQ.get(i);
				if (tmpVolMsg.mMessageData[0] == zoneNr) {
					// A queued message for the same zone with a different byte at index 1 is
					// removed so the new one replaces it, while an equal byte means the message is
					// already queued.
					if (tmpVolMsg.mMessageData[1] != msg.mMessageData[1]) {
						volumeMsgQ.remove(i);
					} else {
						alreadyInQ = true;
					}
				}
			}
			
			if (!alreadyInQ) {
				volumeMsgQ.addElement(msg);
				volumeMsgQ.notify();
			}
		}
	}

	public void removeVolFormQ(TDSOutputMessage msg) {
		// removes every queued volume message for the zone
		byte zoneNr = msg.mMessageData[0];
		synchronized(volumeMsgQ) {
			for (int i = 0; i < volumeMsgQ.size(); i++) {
				TDSOutputMessage tmpMsg = volumeMsgQ.get(i);
				if (tmpMsg.mMessageData[0] == zoneNr) {
					volumeMsgQ.remove(i);
					i--;
				}
			}
		}
	}

	public void Stop() {
		mNeedToStop = true;
		try {
			mVolThread.interrupt();
			mVolThread.join(10 * 1000);
		} catch (Exception e) {}

		if (mVolThread != null && mVolThread.isAlive()) {
			TDSMain.cu.log.critical("Could not stop AUDIO_IP VOLUME Driver");
		}
	}

	public void Start() {
		mNeedToStop = false;
		mVolThread = new Thread(this, "Volume Driver thread");
		mVolThread.start();
	}
}
