/*
 * Bridges this unit to a cloud message broker. Subclasses supply the transport through
 * createConnection, the two send methods, closeAmqpConnection and isConnected, while this class
 * builds routing keys and answers incoming control messages. Outgoing data is published to the
 * exchange under a key of the form installationId.suffix, where the suffix comes from the device
 * or the message type. The incoming handlers for handshakes, keep-alives and tunnel requests reply
 * on a routing key read from the request. Shut-down listeners are notified through
 * connectionShutDown, and closeInternal closes the transport at most once.
 */
package be.jalrovan.doip.ethernet.cloud.connection;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.ethernet.GuiReceiveMessage;
import be.jalrovan.doip.ethernet.ServerManager;
import be.jalrovan.doip.ethernet.TDSConnection;
import be.jalrovan.doip.ethernet.cloud.connection.listeners.AmqpConnectionShutDownListener;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudCryptoException;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudNetworkException;
import be.jalrovan.javahelperclasses.UByte;
import be.jalrovan.securedoipclient.data.received.AmqpMessage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public abstract class AmqpConnection extends TDSConnection {

	/**
	 * Each constant is the first semicolon-separated field of the keep-alive reply or the
	 * handshake reply built in the constructor.
	 */
	private static final String KEEP_ALIVE_ACKNOWLEDGE = "ackal";
	private static final String HANDSHAKE_ACKNOWLEDGE = "ackhandshake";

	private Object synchronizeRequestTunnel = new Object();
	/**
	 * The flag is volatile so that tunnelRequestReceived can test it without a lock. It is set and
	 * cleared while holding this connection's own monitor.
	 */
	private volatile boolean isSynchronizeRequestTunnelRunning = false;
	/**
	 * Raw list holding AmqpConnectionShutDownListener instances, which are cast back when
	 * notified.
	 */
	private ArrayList connectionShutDownListeners;
	/**
	 * Both reply bodies are built once. They therefore carry the installation id and CPU number as
	 * they were when this connection was constructed.
	 */
	private byte[] keepAliveAckMessageBody;
	private byte[] handshakeAckMessageBody;

	/**Constructor for AmqpConnection-klassen. Initialiseert alle lokale variabelen en registreert deze verbinding als AmqpConnection bij de ServerManager.
	 * 
	 * @param parent Een ServerManager object.
	 */
	protected AmqpConnection(ServerManager parent) {
		super(parent, false);
		mKey = -2;
		mActivated = true;
		mExor = 1;
		mLicType = "CLOUD";
		mJalrovan = true;
		ActivationNr = getNextActivationNumber();
		connectionShutDownListeners = new ArrayList();
		// The clear calls run before addAMQP, so they cannot remove the instance being registered.
		parent.clearAmqpConnections();
		TDSMain.cu.clearAmqpInterfaces();
		parent.addAMQP(this);
		// Example: installation id 42 on CPU 1 gives the bytes of "ackal;42;1" followed by a
		// newline. The handshake body has "v1.0" after that newline. getBytes() uses the platform
		// default charset.
		keepAliveAckMessageBody = (KEEP_ALIVE_ACKNOWLEDGE + ";" + CloudData.getInstance().getInstallationId() + ";" + TDSMain.cu.getCpu() + "\n").getBytes();
		handshakeAckMessageBody = (HANDSHAKE_ACKNOWLEDGE + ";" + CloudData.getInstance().getInstallationId() + ";" + TDSMain.cu.getCpu() + "\n" + "v1.0").getBytes();
	}

	/**Voegt een listener toe dewelke een shutdown van deze veindpunt registreerd.
	 * 
	 * @param listener
	 */
	void addAmqpConnectionShutDownListener(AmqpConnectionShutDownListener listener) {
		// contains uses equals, so registering the same listener again on a later reconnect still
		// gets it called only once.
		if (!connectionShutDownListeners.contains(listener)) {
			connectionShutDownListeners.add(listener);
		}
	}

	/**Zal alle AmqpConnection_ShutdownListeners afgaan van deze veindpunt.
	 * 
	 */
	void connectionShutDown() {
		// Listeners run in registration order on the calling thread. One that throws stops the
		// rest from being notified.
		for (Object listener : connectionShutDownListeners) {
			((AmqpConnectionShutDownListener) listener).amqpConnectionShutDown();
		}
	}
	
	abstract void createConnection() throws CloudNetworkException, CloudCryptoException;

	/**Sluit de AMQP-verbinding, slechts eenmaal.
	 * 
	 */
	@Override
	protected synchronized void closeInternal() {
		// isClosed is set before closeAmqpConnection runs, so repeated or re-entrant calls return
		// at once. The method is synchronized, so two threads cannot close at the same time. The
		// finally block keeps the flag true even if closing throws.
		if (isClosed)
			return;
		isClosed = true;
		try {
			closeAmqpConnection();
		} finally {
			isClosed = true;
		}
	}

	@Override
	public void closeClient(boolean closeParent) {
		// closeParent is ignored; only this connection is closed.
		closeInternal();
	}

	public abstract void closeAmqpConnection();

	/**Returns true if the AmqpClient is connected
	 * 
	 */
	@Override
	public abstract boolean isConnected();

	protected abstract void sendToExchange(byte[] bMessage, String routingKey);
	protected abstract void sendToQueue(byte[] bMessage, String routingKey);

	@Override
	protected void send(byte[] tosend, TTDevice device) {
		// A null device sends nothing and raises no error.
		if (device == null) {
			return;
		}
		sendToExchange(tosend, getRoutingKey(device));
	}
	@Override
	protected void send(byte[] tosend, byte messageType) {
		sendToExchange(tosend, getRoutingKey(messageType));
	}

	private String getRoutingKey(TTDevice device) {
		return CloudData.getInstance().getInstallationId() + "." + device.getRoutingKey();
	}
  private String getRoutingKey(byte messageType){

    String messageTypeName;
    // Example: installation id 42 with type CCTAIT gives routing key "42.ait". Each branch only
    // picks the suffix; the installation-id prefix is added at the end.
    if (messageType == CCTAIT) {
      messageTypeName = "ait";
    } else if (messageType == (byte) 0X89) {
      messageTypeName = "uif";
    } else if (messageType == CCT_ACCESS_LOG) {
      messageTypeName = "plg";
    } else if (messageType == (byte) 0X8b) {
      messageTypeName = "pro";
    } else if (messageType == CCT_INTERFACE_PRORAM_MEM_REPORT) {
      messageTypeName = "mem";
    } else { //unknown message type
      // Unknown types are still sent, with a warning, under the suffix unknownMessageType.
      messageTypeName = "unknownMessageType";
      TDSMain.cu.log.warn("Sending message of unknown message type to Cloud");
    }

    return CloudData.getInstance().getInstallationId() + "." + messageTypeName;
  }

	/**Geeft het inkomende bericht door aan OnReport als GuiReceiveMessage.
	 * 
	 * @param body De ontvangen bytes.
	 * @param routingKey De routing key van het bericht, niet gebruikt.
	 */
	public void messageReceived(byte[] body, String routingKey) {
		// The routing key is not used; the whole body is wrapped as it is.
		super.OnReport(new GuiReceiveMessage(body));
	}

	/**
	 * Handles a mobile connection handshake. The body holds "routingKey;staticID".
	 * For static ID TDS15102 the Atmos license bytes are sent back, otherwise a short reply; both carry the license flag and the public IP.
	 * 
	 * @param body
	 */
	public void isguiHandshakeReceived(byte[] body) {
    byte lic = 0;
    String[] parts = null;
    try {
      String staticID = new String(body);
      TDSMain.cu.log.info("Cloud mobile connection start (" + staticID + ")");
      // The body is expected to be "routingKey;staticID". Without a ';', parts has one element and
      // parts[1] throws. The catch below handles that, and no reply is sent.
      parts = staticID.split(";");

      // With no public IP the array stays empty, so the reply ends after the license byte.
      byte[] ipBytes = new byte[0];
      if (CloudData.getInstance().getPublicIp() != null) {
        ipBytes = CloudData.getInstance().getPublicIp().getBytes();
      }
      byte[] result;
      // For this static id the reply starts from the license manager's byte array, with its first
      // two bytes overwritten to 0x00 0x02. Any other id gets a new array of 3 plus the IP length,
      // starting 0x00 0x01; for example, a 7-byte IP string gives a 10-byte reply.
      if (parts[1].equals("TDS15102")) {
        result = TDSMain.cu.mLicManager.getAtmosLicBytes(true);
        result[0] = (byte) 0x00;
        result[1] = (byte) 0x02;
      } else {
        result = new byte[3 + ipBytes.length];

        result[0] = (byte) 0x00;
        result[1] = (byte) 0x01;
      }

      // The checkout result is cast to a byte and stored at index 2 in both reply forms.
      lic = (byte) TDSMain.cu.CheckOutLicentie(parts[1]);
      result[2] = lic;                   // add the extra lic flag
      // The IP text is copied in from index 3, after the two type bytes and the license byte.
      System.arraycopy(ipBytes, 0, result, 3, ipBytes.length);
      // The reply goes to the exchange under the routing key taken from the first part of the
      // body.
      sendToExchange(result, parts[0]);
    } catch (Exception ex) {
      TDSMain.cu.log.debug("ATMOS isguiHandshakeReceived exeption ", ex);
      return;
    } finally {
      // This runs after a send or after a failure. A checkout result of 2 is checked back in here
      // in both cases.
      if (lic == 2 && parts != null) {
        TDSMain.cu.checkInLicentie(parts[1]);
      }
    }
  }
	public void prosoftHandshakeReceived(byte[] body){
		ProsoftMessage prosoftMessage = new ProsoftMessage(body);
		String[] headers = prosoftMessage.getHeaders();
		// At least two headers are needed because header 1 is the routing key for the reply.
		if (headers == null || headers.length < 2) {
			TDSMain.cu.log.warn("Ignoring Prosoft handshake with missing headers");
			return;
		}
		String routingKey = headers[1];
  
  	// Parameter 0 must be non-empty and parameter 1 at least three characters long. Otherwise
  	// these lines throw before any ack is sent.
  	String[] prosoftRoutingKeys = prosoftMessage.getParameters()[0].substring(1).split(".");
  	
  	String prosoftVersion = prosoftMessage.getParameters()[1].substring(3);
  	
		TDSMain.cu.log.info("Handshake received from remote Prosoft - responding");
		// The reply is the fixed handshake body built in the constructor.
		sendToExchange(handshakeAckMessageBody, routingKey);
		TDSMain.cu.log.info("Handshake ack sent to remote Prosoft - connected");
	}
	

	/**
	 * Applies a user change received from the cloud.
	 * 
	 * @param message the received message; the first byte is the change type, followed by the user id
	 */
	public void syncUserReceived(AmqpMessage message) {
    byte[] data = message.getData();
    // 9 bytes are needed: 1 byte for the change type and 8 bytes for the id.
    if (data == null || data.length < 9) {
      TDSMain.cu.log.warn("Ignoring user change from Cloud with invalid length");
      return;
    }
    // Byte 0 is cast to a char to give the change type, and the id is read starting at offset 1.
    TDSMain.cu.userTable.processUserChange((char) data[0], UByte.ByteArrayToLong(data, 1));
	}

  public void syncServiceReceived(AmqpMessage amqpMessage) {
    TDSMain.cu.log.info("Cloud update service ");
    // The message contents are not read; every service sync message triggers the same subscription
    // refresh.
    TDSMain.cu.mLicManager.getCloudSubscriptions();
  }

  public void tunnelRequestReceived() {
    // The flag is read first without a lock. When no tunnel job is running, it is set under this
    // object's monitor and a background thread builds the tunnel, so the message handler returns
    // at once.
    if (!isSynchronizeRequestTunnelRunning) {
      synchronized (this) {
        isSynchronizeRequestTunnelRunning = true;
        Thread requestHandlerThread = new Thread("Remote service request handler") {
          @Override
          public void run() {
            try {
              TDSMain.cu.log.info("Start setting up the reverse tunnel");
              SshForwardingTunnelManager.getInstance().createSshForwardingTunnel();
              TDSMain.cu.log.info("Send ack back because for the reverse tunnel flow");
              // The ack is sent only after createSshForwardingTunnel returns; if that call throws,
              // this thread sends no ack. The finally block clears the flag even after a failure,
              // so a later request can start a new job.
              sendAckForSshTunnel();
            } finally {
              synchronized (AmqpConnection.this) {
                isSynchronizeRequestTunnelRunning = false;
              }
            }
          }
        };
        requestHandlerThread.start();
      }
    } else {
      // In case the ssh tunnel flow is still busy, we send an ack back
      TDSMain.cu.log.info("Send ack back because the reverse tunnel flow is still busy");
      // While a job is running, the request is answered at once instead of starting a second job.
      sendAckForSshTunnel();
    }
  }
  private void sendAckForSshTunnel() {
    try {
      // Example: installation 42 on CPU 1 gives the routing key "42.1.ack_request_tunnel". Java
      // always supports UTF-8, so the first catch is not reached in practice. Other failures are
      // logged, not rethrown.
      sendToExchange("opening".getBytes("UTF-8"), CloudData.getInstance().getInstallationId() + "." + TDSMain.cu.getCpu() + ".ack_request_tunnel");
    } catch (UnsupportedEncodingException e) {
    } catch (Exception ex) {
      TDSMain.cu.log.error("Failed to send ack for ssh tunnel", ex);
    }
  }

  public void clientKeepAliveReceived(byte[] keepAliveMessage) {
    // The tunnel manager is notified before the headers are checked, so a keep-alive counts even
    // when it cannot be answered.
    SshForwardingTunnelManager.getInstance().keepAliveReceived();
    ProsoftMessage prosoftMessage = new ProsoftMessage(keepAliveMessage);
    String[] headers = prosoftMessage.getHeaders();
    if (headers == null || headers.length < 2) {
      TDSMain.cu.log.warn("Ignoring keep alive with missing headers");
      return;
    }
    String routingKey = headers[1];
    // The reply is the fixed keep-alive ack body, sent on the routing key from header 1.
    sendToExchange(keepAliveAckMessageBody, routingKey);
  }

  @Override
	protected void sendAcknowledge() {
		//do nothing
	}

	@Override
	public String toString() {
		return "Cloud server, Connected=" + isConnected();
	}

	@Override
	public void EndConnection() {
		// Ending the connection is handed to the parent ServerManager, which closes the socket for
		// this instance.
		mParent.CloseSocket(this);
	}
}
