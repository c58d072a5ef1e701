/*
 * Owns one gateway session on its own thread. run logs in through SslInitializer on port 9443,
 * performs the EncryptedSocket handshake and AMQP setup, starts the socket listener, fires the
 * connected event and then drains an outgoing queue. Other threads call send to enqueue packets.
 * The loop sends them in FIFO order, and a keep-alive goes out after 90 seconds with nothing
 * queued. Stopping sets mNeedToStop and wakes or unblocks the thread. On every exit path run fires
 * the disconnected event and decrements a static count of running channel threads.
 */
package be.jalrovan.securedoipclient.communication;

import be.jalrovan.javahelperclasses.RunnableBase;
import be.jalrovan.securedoipclient.Logger;
import be.jalrovan.securedoipclient.data.SecureAmqpData;
import be.jalrovan.securedoipclient.data.SecureData;
import be.jalrovan.securedoipclient.data.SecureKeepAliveData;
import be.jalrovan.securedoipclient.event.DoipSecMessageEvent;
import be.jalrovan.securedoipclient.event.SocketEvent;
import be.jalrovan.securedoipclient.event.listeners.AmqpMessageReceivedListener;
import be.jalrovan.securedoipclient.event.listeners.DoipSecMessageReceivedListener;
import be.jalrovan.securedoipclient.event.listeners.SocketStatusChangedListener;
import be.jalrovan.securedoipclient.exceptions.CryptoException;
import be.jalrovan.securedoipclient.exceptions.DoipSecProtocolException;
import be.jalrovan.securedoipclient.exceptions.HandShakeFailedException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.net.ssl.SSLContext;

public class GateWayChannel extends RunnableBase implements DoipSecMessageReceivedListener {
    /**
     * Shared by all instances: incremented when a run starts and decremented in its finally block.
     */
    private static int threadCount = 0;

    private static final int SECURE_PORT = 9443;

    private BrokerConnectionInfo amqpConnectionInfo;
    private String url;
    private SSLContext secureContext;

    private EncryptedSocket socket;

    /**
     * Outgoing packets; its own monitor guards it and is used for wait/notify between send and
     * popData.
     */
    private final Vector queue = new Vector(); 

    /**
     * Iterated only through clones, so listeners may add or remove themselves while an event is
     * being fired.
     */
    private ArrayList connectionStatusChangedListeners = new ArrayList();
    private int packetsFromServerCounter;
    private int timeout;

    public HashMap mHttpSecureResponseListeners = new HashMap();
    public AmqpMessageReceivedListener mAmqpSecureResponseListener = null;
    public DoipSecMessageReceivedListener mStatusSecureResponseListener = null;

    private String username;
    private String password;

    GateWayChannel(BrokerConnectionInfo amqpConnectionInfo, String url, String username, String password, SSLContext secureContext, int timeout) {
        this.url = url;
        this.amqpConnectionInfo = amqpConnectionInfo;
        this.secureContext = secureContext;
        this.username = username;
        this.password = password;
        this.timeout = timeout;

        resetPacketsFromServerCounter();
        // By default status messages come back to this channel, which only logs a warning.
        mStatusSecureResponseListener = this;
    }

    @Override
	public void stop() {
        Logger.debug("Stopping " + this.getClass().getSimpleName());
        // The socket is created in run(), so it may not exist yet. The socket is
        // stopped whether or not the thread is still running.
        if (isRunning()) {
            super.stop();
        }
        stopSocket();
    }

    @Override
    protected void interruptThread() {
        // The socket is closed first so that a read or write blocked in run fails at once; the
        // base interrupt only wakes waits such as the queue wait.
        stopSocket();
        super.interruptThread();
    }

    private void stopSocket() {
        // Read into a local because run assigns the field on another thread; it is null until run
        // starts.
        EncryptedSocket s = socket;
        if (s != null) {
            s.stop();
        }
    }

    public void run() {
        startingNewThread();
        Logger.debug("CU username:" + username);
        // The password is never logged.
        Logger.debug("CU password: ***");
        Logger.info("CU gw url:" + url);

        try {
            socket = new EncryptedSocket(this);
            SecureConnectionInfo info = SslInitializer.connectSsl(secureContext, url, SECURE_PORT,
                    username, password, timeout);
            Logger.debug("Gateway connected SSL");
            // The stop flag is checked between setup phases, so a stop during setup skips the
            // phases not yet started.
            if (!mNeedToStop) {
                socket.initialize(info, timeout);
            }
            if (!mNeedToStop) {
                AmqpInitializer.InitAmqp(this, username, password, amqpConnectionInfo);
            }

            if (mNeedToStop) {
                Logger.error("GatewayChannel Stop received during init phase, stopping now");
            }
            else {
                Logger.info("GatewayChannel ready");
            }


            // The listener starts only after AMQP setup, because every setup reply was read
            // synchronously on this thread.
            if (!mNeedToStop) {
                socket.start();
                sendConnectedEvent();
                runCommunicationLoop();
            }
        }
        catch (SocketTimeoutException e) {
            Logger.error("Socket timeout exception in GatewayChannel.run: " + e.getMessage() + " check your DNS settings in PROSOFT, your firewall and the central unit's network connection. If all settings are correct and this message keeps showing up, we might be undergoing server maintenance.");
        }
        catch (UnknownHostException e) {
            Logger.error("Unknown host Exception in GatewayChannel.run: " + e.getMessage() + " check your DNS settings in PROSOFT, your firewall and the central unit's network connection");
        }
        catch (IOException e) {
            Logger.error("IO Exception occurred in GatewayChannel run: "+e.getMessage() + " check your DNS settings in PROSOFT, your firewall and the central unit's network connection");
        }
        catch	(CryptoException e){
            handleUnexpectedRuntimeException("Crypto Exception in GatewayChannel run: "+e.getMessage());
        }
        catch (HandShakeFailedException e) {
            handleUnexpectedRuntimeException("Central unit couldn't sign in to Cloud. Please check if Cloud location still exists. (Reason: handshake failed: "+e.getMessage()+")");
        }
        catch (DoipSecProtocolException e) {
            handleUnexpectedRuntimeException("DoIPSec protocol Exception in GatewayChannel run: " + e.getMessage());
        }
        catch (Exception e) {
            handleUnexpectedRuntimeException("Runtime exception in GatewayChannel run: " + e.getMessage());
        }
        finally {
            try {
                // Sent even when the connected event never fired, so listeners may see a
                // disconnect without a prior connect. A listener failure must not prevent
                // threadStopped from running.
                sendDisconnectedEvent();
            }
            catch (Exception e) {
                // failures while notifying listeners are ignored
            }

            threadStopped();
        }
    }

    private static synchronized void startingNewThread() {
        threadCount++;
    }

    private static synchronized void threadStopped() {
        threadCount--;
    }

    private void handleUnexpectedRuntimeException(String message) {
        Logger.error(message);  
        // When no TCP socket exists (EncryptedSocket.stop returns false), the channel is stopped
        // directly instead.
        if (!socket.stop()) {
            // no underlying socket was opened yet
            stop();
        }
    }


    void sendAndVerifyAmqpInitializeMessage(SecureAmqpData ampqPacket) throws IOException,
            DoipSecProtocolException, CryptoException, HandShakeFailedException {
        // Each AMQP setup command must be answered by a status for type 2.
        socket.sendAndVerify(ampqPacket, (byte) 2);
    }

    /**
     * Sending happens only on this thread, so packets reach the socket in queue order. The flag
     * check after popData ensures the null or keep-alive returned during a stop is never sent.
     */
    private void runCommunicationLoop() throws IOException, CryptoException {
        while (!mNeedToStop) {
            SecureData packet = popData();
             if (mNeedToStop) {
                 return;
             }
            socket.send(packet);
        }

    }

    /**
     * Returns the oldest queued packet, waiting up to 90000 ms when the queue is empty. A wake by
     * send returns the new packet; an elapsed wait with the queue still empty returns a
     * keep-alive. A wake from closeSocketGracefully also finds the queue empty and returns a
     * keep-alive, which runCommunicationLoop then discards because the flag is set. After an
     * interrupt the loop rechecks the flag and waits again.
     */
    private SecureData popData() {
        synchronized (queue) {
            while (!mNeedToStop) {
                if (!queue.isEmpty()) {
                    SecureData data = (SecureData) queue.elementAt(0);
                    queue.removeElementAt(0);
                    return data;
                }

                try {
                    queue.wait(90000L);
                    if (queue.isEmpty()) {
                        return new SecureKeepAliveData();
                    }
                }
                catch (InterruptedException e) {
                    // When we're stopping this should be ok
                }
            }
        }

        // socket will be closed because stop() was called.
        return null;
    }

    /**
     * Callable from any thread and at any time, even before connect; queued packets are sent in
     * order once the loop is running.
     */
    void send(SecureData data) {
        synchronized (queue) {
            queue.add(data);
            queue.notifyAll();
        }
    }

    /**
     * Fired only after the listener has started and AMQP setup has succeeded.
     */
    private void sendConnectedEvent() {
        // This will prevent concurrent modification exceptions
        ArrayList listeners = (ArrayList) connectionStatusChangedListeners.clone();
        for (Object connectionStatusChangedListener : listeners) {
            ((SocketStatusChangedListener) connectionStatusChangedListener).socketConnected(new SocketEvent(this));
        }
    }

    private void sendDisconnectedEvent() {
        // This will prevent concurrent modification exceptions
        ArrayList listeners = (ArrayList) connectionStatusChangedListeners.clone();
        for (Object connectionStatusChangedListener : listeners) {
            ((SocketStatusChangedListener) connectionStatusChangedListener).socketDisConnected(new SocketEvent(this));
        }
    }

    void addSocketStatusChangedListener(SocketStatusChangedListener listener) {
        // A listener registered twice is notified only once.
        if (!connectionStatusChangedListeners.contains(listener)) {
            connectionStatusChangedListeners.add(listener);
        }
    }

    void removeSocketStatusChangedListerner(SocketStatusChangedListener listener) {
        connectionStatusChangedListeners.remove(listener);
    }

    protected String getName() {
        return "Secure gateway channel thread";
    }

    protected void logError(String message) {
        Logger.error(message);
    }

    @Override
    public void doipSecMessageReceived(DoipSecMessageEvent e) {
        Logger.warn("Received error status message from secure gateway");
    }

    void closeSocketGracefully() {
        // Sets the flag, then wakes popData so the loop sees it and run reaches its finally block.
        mNeedToStop = true;
        synchronized (queue) {
            // wake up the communication loop waiting for data
            queue.notifyAll();
        }
    }

    public String getExchangeOutName()
    {
        // Gives the same name AmqpInitializer declared, e.g. "X.inst1.OUT".
        return AmqpInitializer.getExchangeName(amqpConnectionInfo, "OUT");
    }

    /**
     * Called from this thread during setup reads and from the listener thread afterwards, hence
     * synchronized.
     */
    synchronized void increasePacketsFromServerCounter() {
        packetsFromServerCounter++;
    }

    public synchronized int getPacketsFromServerCounter() {
        return packetsFromServerCounter;
    }

    public synchronized void resetPacketsFromServerCounter() {
        packetsFromServerCounter = 0;
    }

    public static int getThreadCount() {
        return threadCount;
    }

    /**
     * @return the queue
     */
    public Vector getAmqpBufferQueue() {
        // Returns the live queue, not a copy; code using it should synchronize on it as send and
        // popData do.
        return queue;
    }
}
