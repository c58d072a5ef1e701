/*
 * Sends HTTP messages to discovered audio players and keeps the set of hosts they may go to.
 * Discovery rounds call setupConnection, which sends boot messages to new hosts and returns them
 * for subscription. Events keep validHosts current: a discovered player is added and subscribed to
 * push notifications, and a disconnect removes its host. Outgoing messages become
 * commons-httpclient methods in getSerializedMessageEnvelop and are queued on outputQueue for
 * CombiHttpMessageWriter. Write errors and lost subscriptions come back here as
 * HostDisconnectedEvents, so every path that drops a host goes through the event manager.
 */
package be.jalrovan.audiointerface.communicator;

import be.jalrovan.audiointerface.communicator.exception.WriterExceptionInfo;
import be.jalrovan.audiointerface.communicator.io.Address;
import be.jalrovan.audiointerface.communicator.io.CombiHttpMessageWriter;
import be.jalrovan.audiointerface.communicator.io.HttpMessageReader;
import be.jalrovan.audiointerface.communicator.io.MessageEnvelope;
import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.communicator.io.data.SubscriptionStoppedCallback;
import be.jalrovan.audiointerface.discovery.Discovery;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventListener;
import be.jalrovan.audiointerface.event.AudioPlayerDiscoveredEvent;
import be.jalrovan.audiointerface.event.HostDisconnectedEvent;
import be.jalrovan.audiointerface.event.NewAudioPlayerEvent;
import be.jalrovan.audiointerface.event.ReconnectPlayerEvent;
import be.jalrovan.audiointerface.exception.MessageSerializationException;
import be.jalrovan.audiointerface.message.HttpMessage;
import be.jalrovan.audiointerface.message.Message;
import be.jalrovan.audiointerface.serialization.Serializer;
import be.jalrovan.audiointerface.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public final class HttpCommunicator extends AsyncCommunicator implements SubscriptionStoppedCallback {

    /**
     * Host URIs that may receive messages. The same set is handed to CombiHttpMessageWriter, and
     * this class reads and changes it only while synchronized on it.
     */
    private final TreeSet validHosts;

    /**
     * Remote player port used in every outgoing URI. It is also passed to HttpMessageReader.
     */
    private final int port;
    private final CombiHttpMessageWriter combiMessageWriter;

    private final HttpMessageReader httpReader;

    /*
     * RELEASE Communicator if a new AudioPlayer has been discovered, then clients can send audio messages
     */
    private static class ReleaseCommunicator extends AudioEventListener {
        private final Communicator communicator;
        private final EventManager eventManager;

        /**
         * Listens only for NewAudioPlayerEvent, so the first new player marks the communicator
         * ready.
         */
        protected ReleaseCommunicator(final Communicator communicator, final EventManager eventManager) {
            // REGISTER FOR NewAudioPlayerEvent
            super(new Class[]{NewAudioPlayerEvent.class});

            this.communicator = communicator;
            this.eventManager = eventManager;
        }

        @Override public void onAudioEvent(final AudioEvent audioEvent) {
            communicator.setIsReady(true);
            // Unregisters itself after one event, so readiness is set by this listener once per
            // construction.
            eventManager.removeListener(this);
        }
    }

    public HttpCommunicator(final Discovery discovery, final String localIp, final int localPort, final int port) {
        super(discovery);

        // RELEASE Communicator if a new AudioPlayer has been discovered, then clients can send audio messages
        final ReleaseCommunicator releaseCommunicator = new ReleaseCommunicator(this, eventManager);
        eventManager.registerListener(releaseCommunicator);

        this.port = port;

        validHosts = new TreeSet<>();


        // Keeps validHosts in step with player events, holding the set's lock so the writer never
        // sees a half-done change.
        eventManager.registerListener(new AudioEventListener(new Class[]{NewAudioPlayerEvent.class,
                HostDisconnectedEvent.class, ReconnectPlayerEvent.class}) {
            @Override public void onAudioEvent(final AudioEvent audioEvent) {
                synchronized (validHosts) {
                    if (audioEvent instanceof HostDisconnectedEvent) {
                        final HostDisconnectedEvent disconnectedEvent = (HostDisconnectedEvent) audioEvent;
                        validHosts.remove(disconnectedEvent.getHostAddress());
                    } else if (audioEvent instanceof AudioPlayerDiscoveredEvent) {
                        final AudioPlayerDiscoveredEvent newPlayerEvent = (AudioPlayerDiscoveredEvent) audioEvent;
                        validHosts.add(newPlayerEvent.getAudioPlayer().getUri());
                        // httpReader is assigned later in the constructor, so this line relies on
                        // events arriving only after construction has finished.
                        httpReader.subscribeToPushNotifications(newPlayerEvent.getAudioPlayer().getUri());
                    }
                }
            }
        });

        httpReader = new HttpMessageReader(localPort, port, localIp, null, this);
        Logger.info("Set Http Message Reader/Writer for " + localIp);

        setMessageReader(httpReader);
        // The writer gets the live validHosts set rather than a copy, so hosts added or removed by
        // the listener above are seen without rewiring.
        combiMessageWriter = new CombiHttpMessageWriter(inputQueue, validHosts, backPressureListeners);
        setMessageWriter(combiMessageWriter);
    }


    @Override protected void closeConnection() {
        Logger.info("Reset host addresses for Http communication old size " + ((validHosts == null) ? 0 : validHosts
                .size()));

        // Clearing under the lock stops the writer and the event listener from seeing the set
        // mid-change. Ready is then false until something sets it again.
        synchronized (validHosts) {
            validHosts.clear();
        }
        setIsReady(false);
    }

    /**
     * Reports the failure to every back-pressure listener, along with the writer queue for the
     * failed host. If disconnectOnWriteError is set, it also fires a HostDisconnectedEvent, which
     * the constructor's listener turns into removing that host from validHosts.
     */
    @Override public void onErrorOccurred(final Exception ex, final SerializedMessageEnvelope message) {
        for (BackPressureListener listener : backPressureListeners) {
            listener.onBackPressureDetected(BackPressureListener.CAUSE.WRITER_EXECPTION, combiMessageWriter
                            .tryGetWriterQueue(message.getAddress().getUri().toString()),
                    new WriterExceptionInfo(ex, message));
        }

        if (!disconnectOnWriteError) {
            return;
        }

        eventManager.fire(new HostDisconnectedEvent(HostDisconnectedEvent.CAUSE.WRITER_EXECPTION,
                message.getAddress().getUri().toString()));
    }

    /**
     * The stopped subscription is handled like any other disconnect: the event removes the host
     * from validHosts.
     */
    @Override public void onSubscriptionStopped(final String host) {
        eventManager
                .fire(new HostDisconnectedEvent(HostDisconnectedEvent.CAUSE.UPNP_SUBSCRIPTION_LOST, host));
    }

    private void removeHostsLostDuringDiscovery(String[] hosts) {
        final Set hostsToRemove;

        synchronized (validHosts) {
            // Takes the snapshot while locked. The events are then fired after the lock is
            // released, so listeners that lock validHosts, such as the constructor's, are not held
            // behind this thread.
            hostsToRemove = new HashSet(WebSocketCommunicator.getHostsToRemove(validHosts, hosts));
        }

        for (Object aHostsToRemove : hostsToRemove) {
            String host = (String) aHostsToRemove;
            eventManager
                    .fire(new HostDisconnectedEvent(HostDisconnectedEvent.CAUSE.LOST_AFTER_DISCOVERY,
                            host));
        }
    }


    /**
     * Runs once per discovery round. Boot messages go to each host chosen by getNewHostsToAdd,
     * which receives the known impostors and validHosts. Those same hosts are returned for
     * subscription. With an empty hosts array it returns EMPTY_HOSTS and sends nothing.
     */
    @Override protected String[] setupConnection(String[] hosts) {
        if (disconnectOnDiscoveryLoss) {
            removeHostsLostDuringDiscovery(hosts);
        }

        final List<String> hostsToAdd = getNewHostsToAdd(hosts, getImpostors(1), validHosts);

        if (hosts.length == 0) {
            return EMPTY_HOSTS;
        }

        for (final String hostToAdd : hostsToAdd) {
            final MessageEnvelope[] bootMessagesForPlayer = playerBootMessageProvider
                    .getPlayerBootMessages(hostToAdd);
            sendBootMessages(hostToAdd, bootMessagesForPlayer);
        }

        final String[] hostsToSubscribe = new String[hostsToAdd.size()];
        hostsToAdd.toArray(hostsToSubscribe);
        return hostsToSubscribe;
    }

    private void sendBootMessages(String host, MessageEnvelope[] bootMessagesForPlayer) {
        StringBuilder builder = new StringBuilder(100);
        builder.append("Sending (");
        builder.append(bootMessagesForPlayer.length);
        builder.append(") audio boot messages to host ");
        builder.append(host);
        Logger.info(builder.toString());

        sendMessage(bootMessagesForPlayer);
    }

    /**
     * Re-sends each valid host's boot messages as the heartbeat while holding the set's lock, so
     * the host list cannot change mid-loop. It always returns 0.
     */
    @Override public long sendHeartbeatMessage(long timeout) {
        synchronized (validHosts) {
            for (Object validHost : validHosts) {
                String hostAsString = (String) validHost;
                sendMessage(playerBootMessageProvider.getPlayerBootMessages(hostAsString));
            }
        }
        return 0;
    }

    /**
     * The message must be an HttpMessage; any other type fails on the cast with
     * ClassCastException. Each header key and value is copied as its toString() onto the request.
     */
    @Override public SerializedMessageEnvelope getSerializedMessageEnvelop(final Address address,
                                                                           final Message message) {

        final HttpMessage httpMessage = (HttpMessage) message;

        final HttpMethod httpMethod = httpMethod(httpMessage, getSerializer(), address, port);
        for (Object key : httpMessage.getHeaders().keySet()) {
            httpMethod.setRequestHeader(key.toString(), httpMessage.getHeaders().get(key).toString());
        }

        return new SerializedMessageEnvelope(
                address,
                httpMethod,
                message,
                message.getClass());
    }

    @Override protected void serializeAndSendMessage(final Address address, final Message message) {
        final SerializedMessageEnvelope envelope = getSerializedMessageEnvelop(address, message);

        // Only queues the envelope; the HTTP request is sent later by whatever drains outputQueue.
        outputQueue.put(envelope);
    }

    public static HttpMethod httpMethod(final HttpMessage httpMessage, final Serializer serializer, Address address,
                                        final int port) {

        final String host;

        if (address.equals(Address.ANY)) {
            host = Address.ANY.getUri().toString();
        } else {
            host = address.getUri().toString();
        }
        final String uri = "http://" + host + ":" + port + httpMessage.getPath();

        final HttpMethod httpMethod;
        // Only these four verbs are supported; any other value throws IllegalArgumentException.
        switch (httpMessage.getHttpVerb()) {
            case GET:
                httpMethod = new GetMethod(uri);
                break;
            case PUT:
                httpMethod = new PutMethod(uri);
                break;
            case POST:
                httpMethod = new PostMethod(uri);
                break;
            case DELETE:
                httpMethod = new DeleteMethod(uri);
                break;
            default:
                throw new IllegalArgumentException("Unknown HTTP verb: " +
                        httpMessage.getHttpVerb());
        }

        // Of the four verbs, only PUT and POST carry a body. If serialization or the charset
        // fails, a warning is logged and the request is returned without a body.
        if (httpMethod instanceof EntityEnclosingMethod) {
            try {
                ((EntityEnclosingMethod) httpMethod).setRequestEntity(new StringRequestEntity(
                        serializer.serialize(httpMessage).toString(),
                        httpMessage.getContentType(), httpMessage.getCharset()
                ));
            } catch (UnsupportedEncodingException e) {
                Logger.warn("Unable to de/serialize message", e);
            } catch (MessageSerializationException e) {
                Logger.warn("Unable to de/serialize message", e);
            }
        }

        return httpMethod;
    }
}
