/*
 * Keeps one TCP socket open to a single control point host chosen from the discovered players, and
 * queued messages are written through that socket. setupConnection receives each discovery result
 * and does the main work. It may drop the link when hosts vanish and picks a control point when
 * none is set. It then opens the socket and queues the system boot messages, followed by the
 * player boot messages, and returns the hosts to subscribe. An event listener keeps validHosts in
 * step with player and disconnect events, and a one-shot release listener marks the communicator
 * ready once the control point is announced as a new or reconnected player. Setup, heartbeat,
 * write-error and impostor handling share one lock, while validHosts has a lock of its own.
 */
package be.jalrovan.audiointerface.communicator;

import be.jalrovan.audiointerface.communicator.io.Address;
import be.jalrovan.audiointerface.communicator.io.BufferedInputStreamReader;
import be.jalrovan.audiointerface.communicator.io.BufferedOutputStreamWriter;
import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.communicator.io.SingleSocketMessageReader;
import be.jalrovan.audiointerface.communicator.io.SingleSocketMessageWriter;
import be.jalrovan.audiointerface.discovery.Discovery;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventListener;
import be.jalrovan.audiointerface.event.HostDisconnectedEvent;
import be.jalrovan.audiointerface.event.NewAudioPlayerEvent;
import be.jalrovan.audiointerface.event.ReconnectPlayerEvent;
import be.jalrovan.audiointerface.exception.MessageSerializationException;
import be.jalrovan.audiointerface.message.Message;
import be.jalrovan.audiointerface.util.Logger;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class SingleSocketCommunicator extends AsyncCommunicator {
    private final int port;
    /**
     * Held by setupConnection, sendHeartbeatMessage, onErrorOccurred and onImpostorFound, so the
     * control point, socket and reader/writer are not swapped while another of them runs.
     */
    private final Object communciationSync = new Object();
    /**
     * Host URIs known as players, kept in natural string order and guarded by their own monitor.
     * When no control point is set, the first element becomes the control point.
     */
    private final TreeSet validHosts = new TreeSet();
    private Socket socket;
    /**
     * Null whenever no connection is up; stopCommunication and a failed setup reset it, and
     * setupConnection opens a socket only while it is null.
     */
    private String controlPointHost;
    private BufferedInputStreamReader bufferedInputStreamReader;
    private BufferedOutputStreamWriter bufferedOutputStreamWriter;
    private final ReleaseCommunicator releaseCommunicator;

    public SingleSocketCommunicator(Discovery discovery, int port, BufferedInputStreamReader bufferedInputStreamReader,
                                    BufferedOutputStreamWriter bufferedOutputStreamWriter) {
        super(discovery);
        // Registered here once; setupConnectionToControlPoint registers it again for each new
        // control point because it unregisters itself after releasing once.
        this.releaseCommunicator = new ReleaseCommunicator(this, this.eventManager);
        this.eventManager.registerListener(this.releaseCommunicator);
        this.port = port;
        this.bufferedInputStreamReader = bufferedInputStreamReader;
        this.bufferedOutputStreamWriter = bufferedOutputStreamWriter;
        // New and reconnected players add their URI, and a disconnect removes the host address;
        // adding a present host or removing an absent one leaves the set as it was.
        AudioEventListener listener = new AudioEventListener(new Class[]{NewAudioPlayerEvent.class,
                HostDisconnectedEvent.class, ReconnectPlayerEvent.class}) {

            public void onAudioEvent(AudioEvent audioEvent) {
                if (audioEvent instanceof HostDisconnectedEvent) {
                    HostDisconnectedEvent disconnectedEvent = (HostDisconnectedEvent) audioEvent;
                    synchronized (SingleSocketCommunicator.this.validHosts) {
                        SingleSocketCommunicator.this.validHosts.remove(disconnectedEvent.getHostAddress());
                    }
                } else if (audioEvent instanceof NewAudioPlayerEvent) {
                    NewAudioPlayerEvent newPlayerEvent = (NewAudioPlayerEvent) audioEvent;
                    synchronized (SingleSocketCommunicator.this.validHosts) {
                        SingleSocketCommunicator.this.validHosts.add(newPlayerEvent.getAudioPlayer().getUri());
                    }
                } else if (audioEvent instanceof ReconnectPlayerEvent) {
                    ReconnectPlayerEvent reconnectPlayerEvent = (ReconnectPlayerEvent) audioEvent;
                    synchronized (SingleSocketCommunicator.this.validHosts) {
                        SingleSocketCommunicator.this.validHosts.add(reconnectPlayerEvent.getAudioPlayer().getUri());
                    }
                }
            }
        };
        this.eventManager.registerListener(listener);
    }

    /**
     * If the control point is among the lost hosts, every valid host gets a disconnect event with
     * the flag true; otherwise only the lost hosts get one, with the flag false. Example: known
     * {a, b, c} with control point a, discovery [b, c] fires for a, b and c, while discovery [a,
     * b] fires only for c.
     */
    private void checkForConnectionLoss(String[] hosts) {
        Set hostsToRemove = getHostsToRemove(this.validHosts, hosts);
        if (this.controlPointHost != null && hostsToRemove.contains(this.controlPointHost)) {
            synchronized (this.validHosts) {
                // Iterates a copy so that listeners removing hosts from validHosts while the
                // events fire do not change the set being walked.
                ArrayList validHostsCopy = new ArrayList(this.validHosts);
                for (Object aHostsToRemove : validHostsCopy) {
                    String eventHost = (String) aHostsToRemove;
                    this.eventManager.fire(new HostDisconnectedEvent(HostDisconnectedEvent.CAUSE.LOST_AFTER_DISCOVERY,
                                   eventHost, true));
                }
            }
        } else {
            // getHostsToRemove returns validHosts itself for an empty discovery result, so the
            // result is copied under the lock before any event fires.
            ArrayList hostsToRemoveCopy;
            synchronized (this.validHosts) {
                hostsToRemoveCopy = new ArrayList(hostsToRemove);
            }
            for (Object aHostsToRemove : hostsToRemoveCopy) {
                String eventHost = (String) aHostsToRemove;
                this.eventManager.fire(new HostDisconnectedEvent(HostDisconnectedEvent.CAUSE.LOST_AFTER_DISCOVERY,
                        eventHost, false));
            }
        }
    }

    /**
     * Closes the socket first, then the reader and writer when set; any exception, including one
     * from a missing socket, is swallowed.
     */
    protected void closeConnection() {
        try {
            Logger.info("Closing connection to host " + this.controlPointHost);
            this.socket.close();
            if (this.getMessageReader() != null) {
                this.getMessageReader().close();
            }

            if (this.getMessageWriter() != null) {
                this.getMessageWriter().close();
            }
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Opens the socket on the configured port with keep-alive and wraps its streams in a new
     * reader and writer bound to this host; a connect failure propagates as IOException to
     * setupConnection.
     */
    private void createNewConnectionToControlPoint(String controlPointHost) throws IOException {
        this.socket = new Socket(controlPointHost, this.port);
        this.socket.setKeepAlive(true);
        OutputStreamWriter stream = new OutputStreamWriter(this.socket.getOutputStream());
        Logger.info("Set HEOS Message Reader/Writer for " + controlPointHost);
        this.setMessageWriter(new SingleSocketMessageWriter(bufferedOutputStreamWriter, stream, controlPointHost));
        this.setMessageReader(new SingleSocketMessageReader(bufferedInputStreamReader, this.socket.getInputStream(),
                controlPointHost));
    }

    /**
     * Returns the known hosts missing from the new list, e.g. known {a, b, c} and new [b] gives
     * {a, c}. A null or empty list returns the known set itself rather than a copy, so every known
     * host counts as lost.
     */
    private static Set getHostsToRemove(TreeSet currentlyKnownHosts, String[] newInformation) {
        if (newInformation != null && newInformation.length != 0) {
            HashSet hostsToRemove = new HashSet(currentlyKnownHosts);
            HashSet newHosts = new HashSet(Arrays.asList(newInformation));
            hostsToRemove.removeAll(newHosts);
            return hostsToRemove;
        } else {
            return currentlyKnownHosts;
        }
    }

    /**
     * True only when a control point is set and absent from hosts, so an empty array counts as
     * losing it.
     */
    private boolean isControlPointLost(String[] hosts) {
        if (this.controlPointHost == null) {
            return false;
        } else {
            for (String host : hosts) {
                if (host.equals(this.controlPointHost)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * The control point is captured before stopCommunication sets it to null, so the extra
     * disconnect event can still name it.
     */
    public void onErrorOccurred(Exception ex, SerializedMessageEnvelope message) {
        super.onErrorOccurred(ex, message);
        synchronized (this.communciationSync) {
            String previousControlPoint = this.controlPointHost;
            Logger.info("Stopping communication to control point host " + this.controlPointHost + ". Because write exception");
            this.stopCommunication(HostDisconnectedEvent.CAUSE.WRITER_EXECPTION);
            this.eventManager.fire(new HostDisconnectedEvent(HostDisconnectedEvent.CAUSE.WRITER_EXECPTION,
                    previousControlPoint, true));
        }
    }

    /**
     * The flagged host always leaves validHosts, but the connection is torn down only when that
     * host is the current control point.
     */
    public void onImpostorFound(String uri) {
        super.onImpostorFound(uri);
        synchronized (this.communciationSync) {
            Logger.info("Removed host from list because of impostor flagging " + uri);
            synchronized (this.validHosts) {
                this.validHosts.remove(uri);
            }
            if (this.controlPointHost == null || !this.controlPointHost.equals(uri)) {
                return;
            }
            Logger.info("Stopping communication to control point host " + this.controlPointHost +
                    ". Because control point has been marked as an impostor");
            this.stopCommunication(HostDisconnectedEvent.CAUSE.IMPOSTER_PLAYER);
        }
    }

    /**
     * Uses the first list entry as control point, so the list must be non-empty. Removing and
     * re-registering the release listener keeps it registered once and armed for the new host; the
     * socket is opened before the system boot messages are queued.
     */
    private void setupConnectionToControlPoint(List<String> hostsToAdd) throws IOException {
        this.controlPointHost = hostsToAdd.get(0);
        Logger.info("Setup HEOS connection to control point host " + this.controlPointHost + " (send boot messages)");
        this.releaseCommunicator.setControlPoint(this.controlPointHost);
        this.eventManager.removeListener(this.releaseCommunicator);
        this.eventManager.registerListener(this.releaseCommunicator);
        this.createNewConnectionToControlPoint(this.controlPointHost);

        this.sendMessage(this.bootMessagesForSystem);
    }

    /**
     * Only the control point gets a heartbeat; the timeout is not used and both branches return 0,
     * reporting no time spent waiting.
     */
    public long sendHeartbeatMessage(long timeout) {
        synchronized (this.communciationSync) {
            if (this.controlPointHost == null) {
                return 0L;
            } else {
                Logger.info("Send HEOS HeartBeat to  " + this.controlPointHost);
                sendMessage(this.heartbeatMessageProvider.getHeartbeatMessage(this.controlPointHost));
                return 0L;
            }
        }
    }

    /**
     * Returns the hosts to subscribe, or EMPTY_HOSTS when nothing is added or setup fails; the
     * whole round runs under communciationSync.
     */
    public String[] setupConnection(String[] hosts) {
        synchronized (this.communciationSync) {
            // Skipped once a heartbeat provider is set, because setHeartbeatMessageProvider clears
            // this flag.
            if (this.disconnectOnDiscoveryLoss) {
                Logger.info("Check for connection loss at discovery");
                this.checkForConnectionLoss(hosts);
                if (this.isControlPointLost(hosts)) {
                    Logger.info("Stopping communication to control point host " + this.controlPointHost +
                            ". Because control point has not been found during re-discovery");
                    this.stopCommunication(HostDisconnectedEvent.CAUSE.LOST_AFTER_DISCOVERY);
                }
            }

            List<String> hostsToAdd = this.getNewHostsToAdd(hosts, this.getImpostors(1), this.validHosts);
            if (this.controlPointHost == null) {

                // Nothing discovered and nothing known means no control point can be chosen.
                if (hostsToAdd.isEmpty() && this.validHosts.isEmpty()) {
                    Logger.info("HEOS: No hosts to setup connection");
                    return EMPTY_HOSTS;
                }

                try {
                    Logger.info("HEOS: setup control point " + hostsToAdd);

                    // With no known hosts, hostsToAdd is non-empty here, so its first entry is
                    // used. Otherwise the first known host in sorted order wins, e.g. known {a, c}
                    // picks a, and it is added to hostsToAdd so it is subscribed as well.
                    if (this.validHosts.isEmpty()) {
                        this.setupConnectionToControlPoint(hostsToAdd);
                    } else {
                        List<String> tempList = new ArrayList<String>(this.validHosts);
                        this.setupConnectionToControlPoint(tempList);
                        if (!hostsToAdd.contains(this.controlPointHost)) {
                            hostsToAdd.add(this.controlPointHost);
                        }
                    }
                } catch (Exception ex) {
                    Logger.error("Unable to start up communication with control point " + this.controlPointHost + " " + ex.getMessage());
                    // A failed connect or send forgets every known host and the control point, so
                    // the next round starts from an empty state.
                    synchronized (this.validHosts) {
                        this.validHosts.clear();
                    }
                    this.controlPointHost = null;
                    return EMPTY_HOSTS;
                }
            }

            if (hostsToAdd.isEmpty()) {
                Logger.info("HEOS: No hosts added to setup connection");
                return EMPTY_HOSTS;
            }

            // Player boot messages are built for the control point only, however many hosts are
            // returned.
            sendMessage(this.playerBootMessageProvider.getPlayerBootMessages(this.controlPointHost));
            String[] hostsToSubscribe = new String[hostsToAdd.size()];
            hostsToAdd.toArray(hostsToSubscribe);
            if (this.controlPointHost == null) {
                Logger.info("HEOS: setup found " + hostsToSubscribe.length + " hosts");
            } else {
                Logger.info("HEOS: setup connection to " + this.controlPointHost);
            }
            return hostsToSubscribe;
        }
    }

    @Override
    public SerializedMessageEnvelope getSerializedMessageEnvelop(Address address, Message message) throws MessageSerializationException {
        // Wraps the serializer's output together with the original message and its class.
        Object messageData = this.getSerializer().serialize(message);
        return new SerializedMessageEnvelope(address, messageData, message, message.getClass());
    }

    @Override
    protected void serializeAndSendMessage(Address address, Message message) {
        // On a serialization failure the warning is logged and nothing is queued for that message.
        try {
            this.outputQueue.put(getSerializedMessageEnvelop(address, message));
        } catch (MessageSerializationException e) {
            Logger.warn("Exception serializing audio message", e);
        }
    }
    @Override
    public void setHeartbeatMessageProvider(HeartbeatMessageProvider heartbeatMessageProvider) {
        // Once a heartbeat provider is set, hosts missing from discovery no longer close the
        // connection, but write errors do.
        super.setHeartbeatMessageProvider(heartbeatMessageProvider);
        this.disconnectOnDiscoveryLoss = false;
        this.disconnectOnWriteError = true;
    }

    /**
     * Tears down the socket and reader/writer, then fires a disconnect event with the given cause
     * for each valid host.
     */
    private void stopCommunication(HostDisconnectedEvent.CAUSE cause) {
        try {
            // Detaches this communicator from the writer's error reports before the streams are
            // closed.
            this.getMessageWriter().removeErrorReportListener(this);
            this.closeConnection();

            Logger.info("HEOS Clear Message Reader/Writer");
            this.setMessageReader(null);
            this.setMessageWriter(null);
            synchronized (this.validHosts) {
                ArrayList hostsToRemove = new ArrayList(this.validHosts);
                for (Object aHostsToRemove : hostsToRemove) {
                    String eventHost = (String) aHostsToRemove;
                    this.eventManager.fire(new HostDisconnectedEvent(cause, eventHost, true));
                }
            }
            Logger.info("HEOS stopCommunication to controlPoint " + this.controlPointHost);
        } catch (Exception e) {
            Logger.error("Audio failed stopCommunication to controlPoint ");
        } finally {
            // Runs even when teardown throws, e.g. when no writer is set and the first call fails,
            // so the next setupConnection chooses a control point anew.
            this.controlPointHost=null;
            this.setIsReady(false);
        }
    }

    /**
     * One-shot listener: when the player matching controlPoint is announced as new or reconnected,
     * it marks the communicator ready and unregisters itself.
     */
    private static class ReleaseCommunicator extends AudioEventListener {
        private final Communicator communicator;
        private final EventManager eventManager;
        private String controlPoint;

        protected ReleaseCommunicator(Communicator communicator, EventManager eventManager) {
            super(new Class[]{NewAudioPlayerEvent.class, ReconnectPlayerEvent.class});
            this.communicator = communicator;
            this.eventManager = eventManager;
        }

        public void onAudioEvent(AudioEvent audioEvent) {
            if (audioEvent instanceof NewAudioPlayerEvent) {
                NewAudioPlayerEvent audioPlayerEvent = (NewAudioPlayerEvent) audioEvent;
                // A non-null URI never equals a null controlPoint, so nothing is released until
                // setControlPoint has run.
                if (!audioPlayerEvent.getAudioPlayer().getUri().equals(this.controlPoint)) {
                    return;
                }
                this.communicator.setIsReady(true);
                this.eventManager.removeListener(this);
            } else if (audioEvent instanceof ReconnectPlayerEvent) {
                ReconnectPlayerEvent reconnectPlayerEvent = (ReconnectPlayerEvent) audioEvent;
                if (!reconnectPlayerEvent.getAudioPlayer().getUri().equals(this.controlPoint)) {
                    return;
                }
                this.communicator.setIsReady(true);
                this.eventManager.removeListener(this);
            }
        }

        public void setControlPoint(String controlPoint) {
            this.controlPoint = controlPoint;
        }
    }
}
