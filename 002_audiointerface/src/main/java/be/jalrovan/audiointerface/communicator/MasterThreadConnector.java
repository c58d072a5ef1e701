package be.jalrovan.audiointerface.communicator;

import be.jalrovan.audiointerface.discovery.Discovery;
import be.jalrovan.audiointerface.util.Logger;

import java.util.ArrayList;

class MasterThreadConnector {
	
	private boolean firstRun = true;

    /**
     * Start discovery and pass the discovered hosts, without duplicates, to the {@link Communicator}.
     * 
     * @param discovery The {@link Discovery} instance used to discover
     * @param communicator The {@link Communicator} instance which will receive the discovered hosts.
     * @param continuous If true the discovery will continue to run in the background even after the first batches of audio players have been found.
     * @throws Exception the exception caught during discovery or connection setup
     */
    void startDiscovery(final Discovery discovery, final Communicator communicator, final boolean continuous) throws Exception {

        startWithDiscovery(discovery, new Discovery.HostsFoundListener() {
            @Override
            public void notify(String[] hostsArray) {
            	// Duplicates are dropped and first-seen order is kept, so {"a","b","a"} becomes
            	// {"a","b"}.
            	ArrayList<String> hostsList = new ArrayList<String>();
            	for (String host:hostsArray) {
            		if (!hostsList.contains(host))
            			hostsList.add(host);
            	}
            	hostsArray = new String[hostsList.size()];
            	hostsList.toArray(hostsArray);
            	
                // In one-shot mode every batch is checked for emptiness. In continuous mode only
                // the first batch is checked; later batches are passed on even when empty.
                if (!continuous || firstRun) {
                    if (!verifyHosts(hostsArray))
                        return;

                    Logger.info("Connecting to first batch of audio player(s) to " + hostsArray[0]);
                    processDiscoveredHosts(communicator, hostsArray);

                    // This is only cleared after a non-empty batch, so an empty first batch leaves
                    // the next batch treated as the first.
                    firstRun = false;
                } else if (continuous) {
                    processDiscoveredHosts(communicator, hostsArray);
                }
            }
        });
    }

    private boolean verifyHosts(String[] hosts) {
        if (hosts == null || hosts.length == 0) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Shared slot for the latest failure. Discovery and connection setup both write it, and
     * startWithDiscovery clears it when it rethrows it, so each failure is thrown once. A setup
     * failure recorded after discover has returned is only seen by a later call.
     */
    private final Exception[] exception = new Exception[1];
    
    private void startWithDiscovery(final Discovery discovery, final Discovery.HostsFoundListener listener) throws Exception {
    	
        try {
            Logger.info("Running audio player discovery");

            discovery.discover(listener);

        } catch (Exception e) {
            exception[0] = e;
        }
        
        if (exception[0] != null) {
            Logger.warn("Exception caught during discovery: " + exception[0].getMessage());

            Exception failure = exception[0];
            exception[0] = null;
            throw failure;
        }
    }

    private String[] processDiscoveredHosts(final Communicator communicator, String[] hosts) {
    	try {
    		return communicator.setupConnection(hosts);
    	} catch (Exception e) {
    		exception[0] = e;
    		// Setup failures are kept only in the exception slot; callers here ignore the returned
    		// array.
    		return new String[0];
    	}
    }
}
