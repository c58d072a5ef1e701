/*
 * Runs the cloud connection as a thread that loops until mNeedToStop is set. Each round opens the
 * gateway with a growing, randomized back-off, uploads HTTP data, opens the AMQP link and then
 * watches for incoming packets. When the watchdog ends or a step throws, the connection is closed,
 * CloudData and CloudConnectionFactory are reset, and the thread sleeps before retrying. The
 * status byte moves through CONNECTING, SYNCHRONIZING, RUNNING and NOT_CONNECTED. interruptThread
 * and amqpConnectionShutDown release lockObject to cut a wait short.
 */
package be.jalrovan.doip.ethernet.cloud.connection;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.classes.JProsoftRunnableBase;
import be.jalrovan.doip.ethernet.ServerManager;
import be.jalrovan.doip.ethernet.cloud.connection.listeners.AmqpConnectionShutDownListener;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudCryptoException;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudNetworkException;
import be.jalrovan.javahelperclasses.UByte;
import be.jalrovan.securedoipclient.communication.GateWayConnection;
import be.jalrovan.securedoipclient.event.SocketEvent;
import be.jalrovan.securedoipclient.event.listeners.SocketStatusChangedListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Random;

public class CloudConnector extends JProsoftRunnableBase implements AmqpConnectionShutDownListener {
	/**
	 * Cloud connection states.
	 */
	public static final byte CLOUD_NOT_CONNECTED = 0;
	public static final byte CLOUD_CONNECTING = 1;
	public static final byte CLOUD_INITIALIZING = 2;
	public static final byte CLOUD_SYNCHRONIZING = 3;
	public static final byte CLOUD_RUNNING = 4;

	/**The system waits [i the array] milliseconds before the next reconnection after a reconnection that has happened [i] times. */
	private static final long[] INCREASING_SLEEP_TIMES = new long[]{1 * 60 * 1000, 1 * 90 * 1000, 2 * 60 * 1000, 2 * 75 * 1000, 3 * 60 * 1000, 4 * 60 * 1000, 5 * 60 * 1000, 7 * 60 * 1000 + 30 * 1000,
			10 * 60 * 1000, 12 * 60 * 1000 + 30 * 1000};

	/**
	 * Created in run. Waits in the watchdog and the HTTP upload block on it, and releasing it
	 * wakes them early.
	 */
	private LockObject lockObject;
	private ServerManager serverManager;
	private byte cloudConnectionStatus = CLOUD_NOT_CONNECTED;
	/**
	 * Set only when the status changes to CLOUD_CONNECTING, and reported alongside that status.
	 */
	private long connectingStartedTimeStamp;
	/**
	 * -1 means no failed attempt yet. The largest index reached is 9, which fits in a byte.
	 */
	private byte increasingSleepTimeIndex;
	private Random randomGenerator;

	public CloudConnector(ServerManager serverManager) {
		this.serverManager = serverManager;
		randomGenerator = new Random();
		resetIncreasingSleepIndex();
	}
	/**
	 * Cleared from the socket listener's thread when the gateway socket drops, and checked by the
	 * setup step and the watchdog.
	 */
	private boolean gatewayConnected = false;

	/**
	 * Create cloud connection and go to running state.
	 */
	public void run() {
		// Stops without retrying if there is no ServerManager or CloudData instance.
		if (serverManager == null || !CloudData.hasInstance()) {
			TDSMain.cu.log.critical("Failed to start cloud connector, data not initialized");
			return;
		}
    // An installation id of 0 means cloud is not configured, so the thread ends without
    // connecting.
    if (!isCloudConfigured()) {
      TDSMain.cu.log.info("Not a valid cloud ID, cloud connection will not be started.");
      return;
    }

		lockObject = new LockObject(); // used to break out of the loops when stop is requested
		AmqpConnection amqpConnection = null;
		while (!mNeedToStop) {
			try {
				setCloudConnectionStatus(CLOUD_CONNECTING);
				// Blocks, retrying with back-off, until the gateway is initialized or a stop is
				// requested.
				prepareGateWayConnection();
				gatewayConnected = true;
				SocketStatusChangedListener templistener = new SocketStatusChangedListener() {
					public void socketConnected(SocketEvent e) {}
					public void socketDisConnected(SocketEvent e) {
						TDSMain.cu.log.debug("socket disconnected while connecting");
						gatewayConnected = false;
					}
				};
				CloudData.getInstance().getGatewayConnection().addSocketStatusChangedListener(templistener);

				setCloudConnectionStatus(CLOUD_SYNCHRONIZING);

				TDSMain.cu.log.info("uploading cloud http data");
				// CPU 1 uploads users and GUIs and fetches the public IP. Other CPUs only upload
				// their version.
				if (TDSMain.cu.getCpu() == 1) {
					syncUsersAndGuis(true, true);
					CloudData.getInstance().setPublicIp(CloudConnectionFactory.getHttpConnection().getPublicIp());
				}
				else {
					syncJprosoftVersion();
				}

				// after creating all the cloud data verify the gatewayconnection status
				if (!gatewayConnected) {
					throw new CloudNetworkException("Gateway no longer connected", null);
				}

				TDSMain.cu.log.info("creating cloud connection");
				// The factory returns the same instance until a restart clears it.
				amqpConnection = CloudConnectionFactory.getAmqpConnection(serverManager);
				// Registering here lets a broker shutdown release lockObject and end the watchdog
				// wait early.
				amqpConnection.addAmqpConnectionShutDownListener(this);
				amqpConnection.createConnection();

				TDSMain.cu.log.info("cloud running");
				setCloudConnectionStatus(CLOUD_RUNNING);

				// update the publicip
				String publicIp = CloudData.getInstance().getPublicIp();
				// Fetches the public IP again when it is still null or empty, for example on CPUs
				// other than 1, which skipped the first fetch.
				if (publicIp == null || publicIp.equals("")) {
					CloudData.getInstance().setPublicIp(CloudConnectionFactory.getHttpConnection().getPublicIp());
				}

				watchdogLoop(CloudData.getInstance().getTimeout() / 500);
				setCloudConnectionStatus(CLOUD_NOT_CONNECTED);
        // From 5 to 19 background workers a warning is logged; at 20 or more an error is logged.
        if(5 <= GateWayConnection.getThreadCount()){
          if(GateWayConnection.getThreadCount() < 20){
            TDSMain.cu.log.warn("Central unit is creating multiple background workers, that might not recover, to establish a connection to the Cloud. " +
                "This might slow down operations. Please check your network and restart the central unit when the issue is resolved. " +
                "If this message still shows up, we might be undergoing server maintenance. (" + GateWayConnection.getThreadCount() + ")");
          } else {
            TDSMain.cu.log.error("Central unit is creating and excessive amount of multiple background workers, that might not recover, to establish a connection to the Cloud. " +
                "This will slow down operations. A restart is required. Please check your network. " +
                "If this message still shows up, we might be undergoing server maintenance. (" + GateWayConnection.getThreadCount() + ")");
          }
        }
        // A normal watchdog exit restarts only when no stop was requested. Otherwise the loop ends
        // and the connection is closed below.
        if (!this.mNeedToStop) {
          restart(amqpConnection);
        }
			} catch (CloudCryptoException e) {
				handleException("Crypto exception while setting up cloud: ", e, amqpConnection);
			} catch (CloudNetworkException e) {
				handleException("Cloud network exception while setting up cloud: ", e, amqpConnection);
			} catch (MalformedURLException e) {
				handleException("Malformed URL Exception while setting up cloud: ", e, amqpConnection);
			} catch (IOException e) {
				handleException("IO exception in cloud: ", e, amqpConnection);
			} catch (Exception e) {
				handleException("Unexpected exception in cloud: ", e, amqpConnection);
			}
		}
		if (amqpConnection != null) {
			amqpConnection.closeClient(false);
		}
	}

	private void watchdogLoop( int timeoutSeconds ) throws CloudNetworkException {
		// The counter is reset before each wait, so the loop continues only if at least one packet
		// arrives in every wait period. A counter already at 0 on entry ends the loop at once.
		while (!mNeedToStop && CloudData.getInstance().getGatewayConnection().getPacketsFromServerCounter() > 0 && CloudData.getInstance().isCloudConnected() && gatewayConnected) {
			TDSMain.cu.log.debug("Watchdog: cloud connection alive");
			CloudData.getInstance().getGatewayConnection().resetPacketsFromServerCounter();
			lockObject.waitLock(timeoutSeconds);
		}
		// The checks run in this order, so only the first matching cause is logged.
		if (CloudData.getInstance().getGatewayConnection().getPacketsFromServerCounter() == 0) {
			TDSMain.cu.log.info("Watchdog: no messages received from gateway in at least " + timeoutSeconds + " seconds - will reconnect");
		} else if(!CloudData.getInstance().isCloudConnected()) {
			TDSMain.cu.log.info("Watchdog: connection to gateway lost, see previous logs - will reconnect");
		} else if(!gatewayConnected) {
			TDSMain.cu.log.info("Watchdog: gateway connection lost - will reconnect");
		} else {
			TDSMain.cu.log.info("Watchdog: connection to gateway lost for unknown reason, see previous logs");
		}
	}

	/**
	 * A null message skips logging, but the restart still happens.
	 */
	private void handleException(String message, Exception e, AmqpConnection amqpConnection) {
		if (message != null) {
			if (e != null) {
				TDSMain.cu.log.critical(message + e.getMessage());
			} else {
				TDSMain.cu.log.critical(message);
			}
		}
		restart(amqpConnection);
	}

	/**
	 * The connection is closed before the shared data and factory are reset. The next round then
	 * builds new instances.
	 */
	private void restart( AmqpConnection amqpConnection ) {
		if (amqpConnection != null) {
			amqpConnection.closeClient(false);
		}
		CloudData.getInstance().prepareRestart();
		CloudConnectionFactory.prepareRestart();
		returnToDisconnectedAndSleep();
	}

	private void returnToDisconnectedAndSleep() {
		setCloudConnectionStatus(CLOUD_NOT_CONNECTED);
		if (!mNeedToStop) {
			// Sleeps between 30000 and 89999 ms, which spreads out reconnects.
			Random r = new Random();
			sleep((30 * 1000) + r.nextInt(60 * 1000));
		}
	}

	private void prepareGateWayConnection() throws CloudNetworkException, CloudCryptoException {
		while (!mNeedToStop) {
			// A non-null result means the gateway is ready, so the back-off is reset for the next
			// failure.
			if (CloudData.getInstance().initializeGateWayConnection(lockObject) != null) {
				resetIncreasingSleepIndex();
				break;
			} else {
				if (mNeedToStop) {
					throw new CloudNetworkException("Stop requested during init phase", null);
				}
				setCloudConnectionStatus(CLOUD_NOT_CONNECTED);
				long sleepTime = randomIncreasingSleepTime();
				TDSMain.cu.log.debug("Sleeping " + sleepTime + " ms before reconnecting to gateway");
				sleep(sleepTime);
			}
		}
		// Throwing sends run through its restart path. That path skips the sleep because a stop is
		// pending.
		if (mNeedToStop) {
			throw new CloudNetworkException("Stop requested during init phase", null);
		}
	}

	/**
	 * @return an increasing random sleep time
	 */
	private long randomIncreasingSleepTime() {
		// The index grows up to the last entry and stays there. Example: the first failure uses
		// index 0, 60000 ms times a factor from 1.0 to below 1.2, so 60000 to 71999 ms. The tenth
		// failure and later use 750000 ms, so up to about 900000 ms.
		if (increasingSleepTimeIndex < INCREASING_SLEEP_TIMES.length-1) {
			increasingSleepTimeIndex++;
		}
		return (long) (INCREASING_SLEEP_TIMES[increasingSleepTimeIndex] * (1 + (randomGenerator.nextDouble() / 5)));
	}

	private void resetIncreasingSleepIndex() {
		// -1, so the first increment gives index 0.
		increasingSleepTimeIndex = -1;
	}

	protected void interruptThread() {
		lockObject.releaseLock();
	}

	protected String getName() {
		return "Cloud connection thread";
	}

	@Override
	public void amqpConnectionShutDown() {
		lockObject.releaseLock();
	}

	/**
	 * Synchronized together with getCloudConnectionStatusReport, so the report never pairs a
	 * status with a timestamp from another change.
	 */
	private synchronized void setCloudConnectionStatus( byte connectionStatus ) {
		cloudConnectionStatus = connectionStatus;
		if (cloudConnectionStatus == CLOUD_CONNECTING) {
			connectingStartedTimeStamp = System.currentTimeMillis();
		}
	}

	public byte getCloudConnectionStatus() {
		return cloudConnectionStatus;
	}

  public boolean isCloudConfigured() {
    // 0 means no installation id is configured.
    return CloudData.getInstance().getInstallationId() != 0;
  }

	/**
	 * @return the cloud connection status. If connecting, a timestamp will be added with the current status, so the user that requested this get a clear picture
	 *         of the cloud state.
	 */
	public synchronized byte[] getCloudConnectionStatusReport() {
		byte[] result;
		// While connecting, the report is 9 bytes: the status at index 0 and the start timestamp
		// written from index 1. Otherwise it is only the status byte.
		if (cloudConnectionStatus == CLOUD_CONNECTING) {
			result = new byte[9];
			UByte.AddLongToByteArray(connectingStartedTimeStamp, result, 1);
		} else {
			result = new byte[1];
		}
		result[0] = cloudConnectionStatus;
		return result;
	}

	/**
	 * uploads the http data (users and guis) to the Cloud server
	 * @param syncUsersToCloud sync users to cloud
	 * @param syncGuisToCloud sync guis to cloud
	 * @throws IOException
	 * @throws CloudCryptoException
	 */
	public void syncUsersAndGuis(final boolean syncUsersToCloud, final boolean syncGuisToCloud) throws IOException, CloudCryptoException {
		// Passes lockObject so a stop or a broker shutdown can release a wait inside the upload.
		CloudConnectionFactory.getHttpConnection().uploadHttpData(lockObject, syncUsersToCloud, syncGuisToCloud);
	}

	/**
	 * uploads the Jprosoft version to the Cloud server
	 * @throws IOException
	 * @throws CloudCryptoException
	 */
	public void syncJprosoftVersion() throws IOException, CloudCryptoException {
		CloudConnectionFactory.getHttpConnection().putCurrentJProsoftVersionToCloud();
	}
}
