/*
 * Runs UPnP discovery repeatedly on its own background thread until stop is called, pausing
 * intervalTimeout milliseconds between rounds. discover returns at once after starting that
 * thread, and each round's hosts go to the listener passed to discover. The caller's thread and
 * the runner share the stored listener and the stopped flag.
 */
package be.jalrovan.audiointerface.discovery;

import be.jalrovan.audiointerface.util.Logger;

public class ContinuousUpnpDiscovery extends UpnpDiscovery implements ContinuousDiscovery {

    private int intervalTimeout;

    /**
     * Volatile so that a stop() call made on another thread is seen by the runner loop.
     */
    private volatile boolean stopped;

    private HostsFoundListener listener;

    public ContinuousUpnpDiscovery(String ssdpServiceDiscoveryRequest, int intervalTimeout, SsdpVerification verification) {
        // Uses 5000 as the per-round timeout passed to UpnpDiscovery.
        this(ssdpServiceDiscoveryRequest, 5000, intervalTimeout, verification);
    }

    public ContinuousUpnpDiscovery(String ssdpServiceDiscoveryRequest, int timeout, int intervalTimeout, SsdpVerification verification) {
        super(ssdpServiceDiscoveryRequest, timeout, verification);
        this.intervalTimeout = intervalTimeout;
    }

    @Override
    public void discover(final HostsFoundListener listener) {
        // Stored in a field that every runner thread reads, so a second discover call replaces the
        // listener and starts another loop.
        this.listener = listener;

        Thread runner = new Thread(new ContinuousUpnpDiscoveryRunner(), "Audio continuous discovery");

        runner.start();
    }
    
    public void stop() {
    	stopped = true;
    }

    public boolean isContinuous() {
        return true;
    }

    private class ContinuousUpnpDiscoveryRunner implements Runnable {

        @Override
        public void run() {
            Logger.debug("Starting new thread for " + getClass().getSimpleName());

            try {
                HostsFoundListener thisListener = new HostsFoundListener() {
					
					@Override
					public void notify(String[] upnpHosts) {
						// Checked again here so that hosts from a round still running when stop()
						// is called are not passed on.
						if (!stopped)
							fireHostsFound(upnpHosts);
					}
				};

                // Stop takes effect only after the current round and its pause finish.
                while (!stopped) {

                    try {
                        ContinuousUpnpDiscovery.super.discover(thisListener);
                    } catch (Exception e) {
                        // A failed round is logged and the loop goes on after the pause.
                        Logger.warn("Error while discovering UPnP hosts", e);
                    }
                    
                    sleep();
                }
            } catch (Exception e) {
                Logger.warn("Error while discovering UPnP hosts", e);
            }
        }

        private void fireHostsFound(String[] upnpHosts) {
        	listener.notify(upnpHosts);
        }

        private void sleep() {
            try {
                // An interrupt only cuts the pause short; the loop keeps running until stop() is
                // called.
                Thread.sleep(intervalTimeout);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }
}
