package be.jalrovan.doip.ethernet;

import be.jalrovan.TDSMain;

import java.net.ServerSocket;
import java.net.Socket;

/**
 *     
 * Manages server socket communication with other central units that will
 * contact this central unit using Ethernet, when other central units try to connect to
 * this one.
 *
 */
public class CentraleServer implements Runnable {

	private CentraleCommunicationManager centraleCommunicationManager;
	private ServerSocket serverSocket;
	private boolean running = false;

	public CentraleServer(CentraleCommunicationManager parent, int portnr) {
		this.centraleCommunicationManager = parent;
		try {
			this.serverSocket = new ServerSocket(portnr);
		} catch (Exception e) {
			TDSMain.cu.log.error("Couldn't setup peer central unit server", e);
		}
	}

    /**
     * Creates a new CentraleConnection object for each
     * connection request from another central unit to this one.
     */
	@Override
	public void run() {
		if (this.serverSocket == null) {
			TDSMain.cu.log.warn("CentraleServer: serversocket = null");
			return;
		}

		this.running = true;
		try {
			while (this.running) {
				Socket clientConnection = this.serverSocket.accept();
				if (!this.running || TDSMain.cu.reloadNBT || TDSMain.cu.mServusNBT || TDSMain.cu.mStarting) {
					try {
						clientConnection.close();
						TDSMain.cu.log.debug("Server socket from other central unit not connected because starting up");
					} catch (Exception ignored) {
					}
				} else {
				    TDSMain.cu.log.info("New incoming connection from peer central unit at " + clientConnection.getRemoteSocketAddress());
					// add the incoming connection to the CentraleConnectionMap in CentraleCommunicationManager
					this.centraleCommunicationManager.addConnection(clientConnection);
				}
			}
		} catch (Exception e) {
			if (this.serverSocket != null && !this.serverSocket.isClosed()) {
				TDSMain.cu.log.error("Exception occurred in the server socket", e);
			} // else: server socket got closed because of a stop
		} finally {
			this.closeSocket();
		}
	}

    /**
     * Stops this server socket thread
     * 
     */
	public void stop() {
		this.running = false;
		this.closeSocket();
	}

    /**
     * Closes the server socket
     * 
     */
    private void closeSocket() {
        try {
			this.serverSocket.close();
			TDSMain.cu.log.info("Server socket on port " + this.serverSocket.getLocalPort() + " closed");
		} catch (Exception ignored) {
		}
    }
}
