package be.jalrovan.doip.ethernet;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.classes.JProsoftRunnableBase;
import be.jalrovan.doip.constants.GenCons;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.util.SocketConnect;

import java.net.Socket;

/**
 * 
 * Manages the communication between this central unit and other 
 * central units.
 *
 */
public class CentraleConnectionManager extends JProsoftRunnableBase {
	
	private static final long INIT_DELAY = 5000; // in milliseconds
	
    // the maximum number of connection attempts to connect to all remote central units
	private static final int MAXIMUM_CONNECTION_ATTEMPTS = 5;

	private static final long ALIVE_DELAY = 60000; // in milliseconds 
	
	private static final int MAX_KEEP_ALIVE_MESSAGES = 5;
	
	private static final long UPDATE_DELAY = 5000; // in milliseconds
	
	// the time to wait after checking all central unit connections
	private static final long CLOSE_DELAY = 2000; // in milliseconds
	
	private final  byte centralUnitNumbers[];
	
    private CentraleCommunicationManager centraleCommunicationManager;
    
	private int startupDelay = 60000;
	
	
	public CentraleConnectionManager(CentraleCommunicationManager cm) {
		this.centraleCommunicationManager = cm;
		this.centralUnitNumbers = TDSMain.cu.getCentralUnitNumbers(); 
	}
	
	public void run() {
		int keyIndex = 0;
		try {
		    // setup all peer central unit connections on startup
		    this.setupAllPeerCentralUnitConnections();
		    // keep the connections alive and send updates to all connected peer central units
            while (!mNeedToStop) {
                try {
                TDSMain.cu.log.debug("CU-CONNECTIONS keep alive loop, check connections");
                this.keepAllConnectionsAlive();
                TDSMain.cu.log.debug("CU-CONNECTIONS keep alive loop, send updates key index=" + keyIndex);
                if (keyIndex < this.centralUnitNumbers.length) {
                    int centralUnitNumber = this.centralUnitNumbers[keyIndex];
                    if (this.centraleCommunicationManager.containsKey(centralUnitNumber)) {
                        CentraleUpdater centraleUpdater = new CentraleUpdater(TDSMain.cu.getCentralUnit((byte) centralUnitNumber), false);
                        centraleUpdater.updateCentrale();
                    } else {
                        try {
                            Thread.sleep(UPDATE_DELAY * 4); // extra sleep, no updates to send when not connected
                        } catch (InterruptedException ignored) { }
                    }
                }
                if (++keyIndex >= this.centralUnitNumbers.length) {
                    keyIndex = 0;
                }
                } catch (Exception e) {
                    TDSMain.cu.log.error("An exception occurred while maintaining central unit connections to peer central units ("
                            + e.getClass().getSimpleName() + ", " + e.getMessage() + ")");
                    try {
                        Thread.sleep(UPDATE_DELAY);
                    } catch (InterruptedException ignored) { }
                }
            }
        } catch (Exception e) {
            TDSMain.cu.log.error("An exception occurred while setting up and/or maintaining central unit connections to peer central units ("
                    + e.getClass().getSimpleName() + ", " + e.getMessage() + ")");
        }
	}

    /**
     * Sets up all peer central unit connections.
     *  
     */
    private void setupAllPeerCentralUnitConnections() {
        boolean allCentralUnitsConnected = false;        
        int teller = 0;
        // connect to all peer central units, the loop stops after MAXIMUM_CONNECTION_ATTEMPTS.
        // a link between 2 central units is initiated from the central unit with the highest centralUnitNumber.
        while (!allCentralUnitsConnected && teller < MAXIMUM_CONNECTION_ATTEMPTS && !this.mNeedToStop) {
        	try {
        	    // the delay depends on the central unit number, so central units don't connect at the same moment
            	Thread.sleep(this.startupDelay + TDSMain.cu.getCpu() * 1000 + (teller + 1) * INIT_DELAY * (TDSMain.cu.getCpu() / 2));
            } catch (Exception ignored) {}
        	this.startupDelay = 0;
        	allCentralUnitsConnected = this.connectToAllNonConnectedCentralUnits();
            teller++;
        }
    }

    /**
     * Tries to connect to all central units that don't have a connection yet.
     * 
     * @return boolean indicating whether all connections have been established
     */
    private boolean connectToAllNonConnectedCentralUnits() {
        boolean allCentralUnitsConnected = true;
        TDSMain.cu.log.info("Setting up connections to peer central units");
        // only connect to central units with a lower central unit number than this one
        for (Centrale centralUnit : TDSMain.cu.getCentralUnits()) {
            if (centralUnit.centralUnitNumber < TDSMain.cu.getCpu() && 
                    !this.centraleCommunicationManager.containsKey(centralUnit.centralUnitNumber)) {
                TDSMain.cu.log.info("No connection to central unit " + centralUnit.centralUnitNumber + " found in the list");
                allCentralUnitsConnected = this.connectToCentralUnit(centralUnit) && allCentralUnitsConnected;
            }
            try {
                Thread.sleep(INIT_DELAY / 2);
            } catch (InterruptedException ignored) {}
        }
        return allCentralUnitsConnected;
    }

    /**
     * Connect to a central unit
     * 
     * @param centralUnit, the other central unit to connect to
     * @return boolean indicating if the connection attempt was successful
     */
    private boolean connectToCentralUnit(Centrale centralUnit) {
        try {
            TDSMain.cu.log.debug("CU-CONNECTIONS trying to connect to central unit " + centralUnit.centralUnitNumber);
            Socket newSocket = SocketConnect.createAndConnectSocket(centralUnit.ipAddress, GenCons.CENTRAL_UNIT_PORT);
            if (newSocket != null && newSocket.isConnected()) {
                TDSMain.cu.log.info("New outgoing connection to peer central unit " + centralUnit.centralUnitNumber);
                this.centraleCommunicationManager.addConnection(newSocket);
                return true;
            } else {
                TDSMain.cu.log.info("Could not connect to central unit " + centralUnit.centralUnitNumber);
            }
        } catch (Exception e) {
            TDSMain.cu.log.info("Could not connect to central unit " + centralUnit.centralUnitNumber + " (" 
                    + e.getClass().getSimpleName() + ", " + e.getMessage() + ")");
        }
        return false;
    }

    /**
     * Sends "Alive" packets to each peer central unit that is connected to this central unit.
     * When no "Alive" has been received, the socket to the peer central unit is closed.
     * Peer central units with a lower central unit number and without a connection are connected again.
     * 
     */
    private void keepAllConnectionsAlive() {
        for (Centrale centralUnit : TDSMain.cu.getCentralUnits()) {
            TDSMain.cu.log.debug("CU-CONNECTIONS check connection with " + centralUnit.centralUnitNumber);
            if (!this.centraleCommunicationManager.containsKey(centralUnit.centralUnitNumber)) {
                if (centralUnit.centralUnitNumber < TDSMain.cu.getCpu()) {
                    this.connectToCentralUnit(centralUnit);
                }
            } else {
                if (!centralUnit.alive) {
                    TDSMain.cu.log.warn("No 'Alive' received from central unit " + centralUnit.centralUnitNumber);
                    this.centraleCommunicationManager.closeSocket(centralUnit.centralUnitNumber);
                } else {
                    centralUnit.sendAlive(true);
                }
            }
            try {
                Thread.sleep(6000L);
            } catch (InterruptedException ignored) {}
        }        
        try {
            Thread.sleep(CLOSE_DELAY);
        } catch (InterruptedException ignored) { }
    }

	/**
	 * Return the name of this thread
	 */
	protected String getName() {
		return "Central unit interconnection thread";
	}
}
