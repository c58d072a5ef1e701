/*
 * Runnable loop that asks the system bus to send a keep-alive every twenty seconds, until stop()
 * sets the volatile flag or the thread is interrupted.
 */
package be.jalrovan.doip.keepalive;

import be.jalrovan.doip.queue.TDSSystemBus;

public class KeepAlive implements Runnable {
	private TDSSystemBus bus;
	protected volatile boolean needToStop = false;

	public KeepAlive(TDSSystemBus bus) {
		this.bus = bus;
	}

	public void run() {
		while (!needToStop) {
			bus.sendKeepAlive();
			try {
				Thread.sleep(20000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public void stop() {
		this.needToStop = true;
	}
}
