/*
 * Serves every valid host at once: outgoing messages become HTTP requests queued for one combined
 * HTTP writer, and incoming traffic arrives through one web socket reader. A listener keeps
 * validHosts in step with player and disconnect events, and the writer receives that same set when
 * it is constructed. In each discovery round, setupConnection drops lost hosts when enabled and
 * queues boot messages for each new host. It then always has the reader reopen closed web sockets.
 * A one-shot listener marks the communicator ready on the first new player from any host.
 */
package be.jalrovan.audiointerface.communicator;

import be.jalrovan.audiointerface.communicator.exception.WriterExceptionInfo;
import be.jalrovan.audiointerface.communicator.io.Address;
import be.jalrovan.audiointerface.communicator.io.CombiHttpMessageWriter;
import be.jalrovan.audiointerface.communicator.io.CombiWebSocketMessageReader;
import be.jalrovan.audiointerface.communicator.io.MessageEnvelope;
import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.discovery.Discovery;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventListener;
import be.jalrovan.audiointerface.event.HostDisconnectedEvent;
import be.jalrovan.audiointerface.event.NewAudioPlayerEvent;
import be.jalrovan.audiointerface.event.ReconnectPlayerEvent;
import be.jalrovan.audiointerface.message.HttpMessage;
import be.jalrovan.audiointerface.message.Message;
import be.jalrovan.audiointerface.util.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.httpclient.HttpMethod;

public final class WebSocketCommunicator extends AsyncCommunicator {
    private final int httpPort;
    private final CombiWebSocketMessageReader reader;
    private final CombiHttpMessageWriter combiMessageWriter;
    /**
     * Guarded by its own monitor and shared with combiMessageWriter.
     */
    private final TreeSet<String> validHosts = new TreeSet<>();

    private static class ReleaseCommunicator extends AudioEventListener {
        private final Communicator communicator;
        private final EventManager eventManager;

        protected ReleaseCommunicator(Communicator communicator, EventManager eventManager) {
            super(new Class[]{NewAudioPlayerEvent.class});
            this.communicator = communicator;
            this.eventManager = eventManager;
        }

        /**
         * Only NewAudioPlayerEvent is delivered, from any host; after the first one the
         * communicator stays ready until closeConnection clears it.
         */
        public void onAudioEvent(AudioEvent audioEvent) {
            this.communicator.setIsReady(true);
            this.eventManager.removeListener(this);
        }
    }

    public WebSocketCommunicator(Discovery discovery, int httpPort, int webSocketPort, String webSocketProtocol) {
        super(discovery);
        ReleaseCommunicator releaseCommunicator = new ReleaseCommunicator(this, this.eventManager);
        this.eventManager.registerListener(releaseCommunicator);
        this.httpPort = httpPort;
        // New and reconnected players add their URI and a disconnect removes the address, all
        // under the validHosts lock.
        AudioEventListener hostDisconnectedListener = new AudioEventListener(new Class[]{NewAudioPlayerEvent.class,
                HostDisconnectedEvent.class, ReconnectPlayerEvent.class}) {

            public void onAudioEvent(AudioEvent audioEvent) {
                synchronized (WebSocketCommunicator.this.validHosts) {
                    if (audioEvent instanceof HostDisconnectedEvent) {
                        HostDisconnectedEvent disconnectedEvent = (HostDisconnectedEvent) audioEvent;
                        WebSocketCommunicator.this.validHosts.remove(disconnectedEvent.getHostAddress());
                        Logger.info("Removed host " + disconnectedEvent.getHostAddress() + " from valid hosts because of disconnect");
                    } else if (audioEvent instanceof NewAudioPlayerEvent) {
                        NewAudioPlayerEvent newPlayerEvent = (NewAudioPlayerEvent) audioEvent;
                        WebSocketCommunicator.this.validHosts.add(newPlayerEvent.getAudioPlayer().getUri());
                        Logger.info("Added host " + newPlayerEvent.getAudioPlayer().getUri() + " to valid hosts because of new audio player event");
                    } else if (audioEvent instanceof ReconnectPlayerEvent) {
                        ReconnectPlayerEvent reconnectPlayerEvent = (ReconnectPlayerEvent) audioEvent;
                        WebSocketCommunicator.this.validHosts.add(reconnectPlayerEvent.getAudioPlayer().getUri());
                        Logger.info("Added host " + reconnectPlayerEvent.getAudioPlayer().getUri() + " to valid hosts because of reconnect audio player event");
                    }
                }
            }
        };
        this.eventManager.registerListener(hostDisconnectedListener);
        this.reader = new CombiWebSocketMessageReader(webSocketPort, webSocketProtocol);
        // The reader is also registered as an event listener, so it receives events fired through
        // eventManager.
        this.eventManager.registerListener(this.reader);
        Logger.info("WebSocket Set Message Reader/Writer");
        this.setMessageReader(this.reader);
        // The writer receives this same validHosts instance together with the input queue and the
        // back-pressure listeners.
        this.combiMessageWriter = new CombiHttpMessageWriter(this.inputQueue, this.validHosts, this.backPressureListeners);
        this.setMessageWriter(this.combiMessageWriter);
    }

    /**
     * Forgets all hosts and web socket clients without firing disconnect events, and marks the
     * communicator not ready.
     */
    protected void closeConnection() {
        Logger.info("Closing web socket communicator");
        synchronized (this.validHosts) {
            this.validHosts.clear();
        }
        this.reader.clearWebSocketClients();
        this.setIsReady(false);
    }

    /**
     * Returns the known hosts absent from the new list, e.g. known {a, b} and new [b] gives {a}; a
     * null or empty list returns the known set itself.
     */
    public static Set getHostsToRemove(TreeSet currentlyKnownHosts, String[] newInformation) {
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
     * Every back-pressure listener is told first, with the writer queue for the failed host's URI.
     * Only when disconnectOnWriteError is set is that host's web socket client dropped and a
     * disconnect fired, which also removes it from validHosts through the listener above.
     */
    public void onErrorOccurred(Exception ex, SerializedMessageEnvelope message) {
        for (BackPressureListener listener : this.backPressureListeners) {
            listener.onBackPressureDetected(BackPressureListener.CAUSE.WRITER_EXECPTION,
                    combiMessageWriter.tryGetWriterQueue(message.getAddress().getUri().toString()),
                    new WriterExceptionInfo(ex, message))
            ;
        }

        if (!this.disconnectOnWriteError) {
            return;
        }

        this.reader.removeWebSocketClientFor(message.getAddress().getUri().toString());

        this.eventManager.fire(new HostDisconnectedEvent(HostDisconnectedEvent.CAUSE.WRITER_EXECPTION,
                message.getAddress().getUri().toString()));
    }

    public void onImpostorFound(String uri) {
        super.onImpostorFound(uri);
        Logger.info("Removed host from list because of impostor flagging " + uri);
        // Besides the base handling, only the writer drops the host here.
        combiMessageWriter.RemoveHost(uri);
    }

    private void removeHostsLostDuringDiscovery(String[] hosts) {
        Set hostsToRemoveWebSockets;
        synchronized (this.validHosts) {
            // Copied under the lock because getHostsToRemove can return validHosts itself, and the
            // disconnect events fired below remove entries from that set.
            hostsToRemoveWebSockets = new HashSet(getHostsToRemove(this.validHosts, hosts));
        }
        for (Object aHostsToRemove : hostsToRemoveWebSockets) {
            String eventHost = (String) aHostsToRemove;
            this.reader.removeWebSocketClientFor(eventHost);
            this.eventManager.fire(new HostDisconnectedEvent(HostDisconnectedEvent.CAUSE.LOST_AFTER_DISCOVERY, eventHost));
        }
    }

    /**
     * Synchronized on the instance. Returns the new hosts to subscribe, each of which has already
     * been sent its own player boot messages.
     */
    protected synchronized String[] setupConnection(String[] hosts) {
        try {
            if (this.disconnectOnDiscoveryLoss) {
                this.removeHostsLostDuringDiscovery(hosts);
            }

            List<String> hostsToAdd = this.getNewHostsToAdd(hosts, this.getImpostors(1), this.validHosts);
            if (hostsToAdd.isEmpty()) {
                return EMPTY_HOSTS;
            }

            for (String hostToAdd : hostsToAdd) {
                sendBootMessages(hostToAdd, this.playerBootMessageProvider.getPlayerBootMessages(hostToAdd));
            }

            String[] hostsToSubscribe = new String[hostsToAdd.size()];
            hostsToAdd.toArray(hostsToSubscribe);
            return hostsToSubscribe;
        } finally {
            // Runs on every exit, including the early return and any exception, so closed web
            // sockets are reopened each round.
            this.reader.reconnectClosedWebSockets();
        }
    }

    private void sendBootMessages(String host, MessageEnvelope[] bootMessagesForPlayer) {
        Logger.info("Sending (" + bootMessagesForPlayer.length + ") audio boot messages to host " + host);
        sendMessage(bootMessagesForPlayer);
    }

    /**
     * Sends one heartbeat per valid host. With more than one host it waits after each send, after
     * the last one too, and returns the total wait.
     */
    public long sendHeartbeatMessage(long configuredTimeout) {
        long totalOverheadTime;
        synchronized (this.validHosts) {
            long overheadTime = 0L;
            for (String host : this.validHosts) {
                sendMessage(this.heartbeatMessageProvider.getHeartbeatMessage(host));
                if (this.validHosts.size() > 1) {
                    // Spreads the timeout across hosts with a 10000 ms floor, e.g. 60000 ms over 3
                    // hosts waits 20000 ms each and returns 60000, while 8 hosts wait 10000 ms
                    // each and return 80000.
                    long timeToSleep = configuredTimeout / this.validHosts.size();
                    if (timeToSleep < 10000L) {
                        timeToSleep = 10000L;
                    }

                    try {
                        overheadTime += timeToSleep;
                        Thread.sleep(timeToSleep);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            totalOverheadTime = overheadTime;
        }
        return totalOverheadTime;
    }

    @Override
    public SerializedMessageEnvelope getSerializedMessageEnvelop(Address address, Message message) {
        // Accepts only HttpMessage; any other message type fails the cast with ClassCastException.
        HttpMessage httpMessage = (HttpMessage) message;
        HttpMethod httpMethod = HttpCommunicator.httpMethod(httpMessage, this.getSerializer(), address, this.httpPort);

        // Each message header is copied onto the request, with keys and values converted by
        // toString.
        for (Object key : httpMessage.getHeaders().keySet()) {
            httpMethod.setRequestHeader(key.toString(), httpMessage.getHeaders().get(key).toString());

        }
        return new SerializedMessageEnvelope(address, httpMethod, message, message.getClass());
    }

    @Override
    protected void serializeAndSendMessage(Address address, Message message) {
        this.outputQueue.put(getSerializedMessageEnvelop(address, message));
    }

    public void setHeartbeatMessageProvider(HeartbeatMessageProvider heartbeatMessageProvider) {
        super.setHeartbeatMessageProvider(heartbeatMessageProvider);
        // Disconnecting on discovery loss is enabled only when no heartbeat provider is set; write
        // errors disconnect in both cases.
        if (heartbeatMessageProvider != Communicator.NO_HEARTBEAT_MESSAGE_PROVIDER) {
            this.disconnectOnDiscoveryLoss = false;
        } else {
            this.disconnectOnDiscoveryLoss = true;
        }

        this.disconnectOnWriteError = true;
    }
}
