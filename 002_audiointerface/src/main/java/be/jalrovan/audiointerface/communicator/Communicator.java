/*
 * Holds the state shared by communicators: the message reader and writer, the serializer, the
 * discovery source, an event manager, boot and heartbeat message providers, readiness listeners
 * and a browse-cache timestamp. Connection setup, sending and shutdown are left to subclasses.
 * Outgoing envelopes pass through sendMessage into the subclass's serializeAndSendMessage, and
 * incoming events reach registered listeners through the event manager. The provider and
 * boot-message setters ignore null, so the empty defaults stay in place. The audio player and
 * source collections have to be set before setSerializer, because the serializer is initialised
 * with whatever they hold at that moment.
 */
package be.jalrovan.audiointerface.communicator;

import be.jalrovan.audiointerface.communicator.io.Address;
import be.jalrovan.audiointerface.communicator.io.MessageEnvelope;
import be.jalrovan.audiointerface.communicator.io.MessageReader;
import be.jalrovan.audiointerface.communicator.io.MessageWriter;
import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.communicator.io.WriterErrorListener;
import be.jalrovan.audiointerface.discovery.Discovery;
import be.jalrovan.audiointerface.domain.TheoreticalState;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventFilter;
import be.jalrovan.audiointerface.event.AudioEventListener;
import be.jalrovan.audiointerface.exception.MessageSerializationException;
import be.jalrovan.audiointerface.message.Message;
import be.jalrovan.audiointerface.serialization.Serializer;
import be.jalrovan.audiointerface.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class Communicator implements ImpostorAware, WriterErrorListener, MessageReaderProvider, MessageWriterProvider, EventManagerComponent, MessageEnvelopSerializer {
    /**
     * Shared empty default, kept until setSystemBootMessages supplies a non-null array.
     */
    public static final MessageEnvelope[] NO_SYSTEM_BOOT_MESSAGES = new MessageEnvelope[0];
    /**
     * Empty default provider that returns no boot messages for any host.
     */
    public static final NoPlayerBootMessageProvider NO_PLAYER_BOOT_MESSAGE_PROVIDER = new NoPlayerBootMessageProvider();
    /**
     * Empty default provider that returns no heartbeat messages for any host.
     */
    public static final NoHeartbeatMessageProvider NO_HEARTBEAT_MESSAGE_PROVIDER = new NoHeartbeatMessageProvider();
    public static String[] EMPTY_HOSTS = new String[0];
    
    // READY LISTENER //
    public interface CommunicatorReadyListener {
        void communicatorReadyChanged();
    }
    
    /**
     * Returns a fresh empty array on every call, whatever the host.
     */
    private static class NoPlayerBootMessageProvider implements PlayerBootMessagesProvider {
        public MessageEnvelope[] getPlayerBootMessages(String host) {
            return new MessageEnvelope[0];
        }
    }
    
    private static class NoHeartbeatMessageProvider implements HeartbeatMessageProvider {
        public MessageEnvelope[] getHeartbeatMessage(String host) {
            return new MessageEnvelope[0];
        }
    }
    
    /**
     * The writer and reader are replaced under this object's monitor followed by notifyAll, so a
     * thread waiting on the monitor wakes up and can see the new instance.
     */
    private MessageWriter messageWriter;
    private MessageReader messageReader;
    private final ArrayList<CommunicatorReadyListener> communicatorReadyListeners = new ArrayList<>(1);
    /**
     * Starts false, and listeners are told only when the value actually changes.
     */
    private boolean isReady = false;
    /**
     * 86,400,000 ms, which is 24 hours after the last cacheRefreshed call before isCacheExpired
     * reports true.
     */
    private static final long CACHE_DURATION = 86400000L;
    /**
     * Zero until cacheRefreshed is called, so the cache counts as expired from the start.
     */
    private long lastCacheRefresh;
    
    protected final EventManager eventManager;
    private final Discovery discovery;
    private Serializer serializer;
    private TheoreticalState.AudioPlayerCollection audioPlayerCollection;
    private TheoreticalState.AudioSourceCollection audioSourceCollection;
    protected MessageEnvelope[] bootMessagesForSystem = NO_SYSTEM_BOOT_MESSAGES;
    protected PlayerBootMessagesProvider playerBootMessageProvider = NO_PLAYER_BOOT_MESSAGE_PROVIDER;
    protected HeartbeatMessageProvider heartbeatMessageProvider = NO_HEARTBEAT_MESSAGE_PROVIDER;
    private boolean browseCachingEnabled;
    
    public Communicator(Discovery discoverer) {
        this.discovery = discoverer;
        this.eventManager = new EventManager();
    }
    
    public void addCommunicatorReadyListeners(CommunicatorReadyListener listenerToAdd) {
        communicatorReadyListeners.add(listenerToAdd);
    }
    
    public abstract void disconnect();
    
    protected Discovery getDiscovery() {
        return this.discovery;
    }
    
    /**
     * The impostor check runs first, so a host is left out if it is an impostor even when it is
     * also in validHosts. Example: discovered {a, b, c}, impostors {b}, valid {c} gives [a]. A
     * host listed twice in discoveredHosts and absent from both collections is returned twice.
     */
    public static List<String> getNewHostsToAdd(String[] discoveredHosts, Collection impostors, Collection validHosts) {
        List<String> hostsToAdd = new ArrayList<>();
        for (String host : discoveredHosts) {
            if (impostors.contains(host)) {
                Logger.debug("Host will not be added to communicator because it is flagged as an imposter " + host);
            } else if (!validHosts.contains(host)) {
                hostsToAdd.add(host);
            }
        }
        return hostsToAdd;
    }
    
    public MessageWriter getMessageWriter() {
        return this.messageWriter;
    }
    
    public MessageReader getMessageReader() {
        return this.messageReader;
    }
    
    protected Serializer getSerializer() {
        return this.serializer;
    }
    
    public boolean isReady() {
        return isReady;
    }
    
    /**
     * By default write errors are ignored. AsyncCommunicator overrides this to notify its
     * back-pressure listeners.
     */
    public void onErrorOccurred(Exception ex, SerializedMessageEnvelope message) {
    }
    
    public void removeCommunicatorReadyListener(CommunicatorReadyListener listenerToRemove) {
        communicatorReadyListeners.remove(listenerToRemove);
    }
    
    public void setIsReady(boolean isReady) {
        // Setting the same value again returns here, so two calls with true notify listeners only
        // once.
        if (this.isReady == isReady)
            return;
        
        this.isReady = isReady;
        
        // Iterating over an array copy lets a listener add or remove listeners during its callback
        // without disturbing this loop.
        for (Object listener : communicatorReadyListeners.toArray())
            ((CommunicatorReadyListener) listener).communicatorReadyChanged();
    }
    
    protected void setMessageWriter(MessageWriter writer) {
        synchronized (this) {
            this.messageWriter = writer;
            // The communicator registers itself for the writer's error reports, so write failures
            // arrive in onErrorOccurred. A null writer clears the field but still wakes any
            // waiting thread.
            if (this.messageWriter != null)
                this.messageWriter.addErrorReportListener(this);
            notifyAll();
        }
    }
    
    @Override
    public void setMessageReader(MessageReader reader) {
        synchronized (this) {
            this.messageReader = reader;
            notifyAll();
        }
    }
    
    // BOOT MESSAGES PROVIDER //
    public void setSystemBootMessages(MessageEnvelope[] bootMessagesForSystem) {
        // Null is ignored, so the previous boot messages (initially the empty array) are kept.
        if (bootMessagesForSystem == null)
            return;
        
        this.bootMessagesForSystem = bootMessagesForSystem;
    }
    
    public void setPlayerBootMessagesProvider(PlayerBootMessagesProvider playerBootMessagesProvider) {
        // Null keeps the current provider, initially the empty default.
        if (playerBootMessagesProvider == null)
            return;
        
        this.playerBootMessageProvider = playerBootMessagesProvider;
    }
    
    // HEARTBEAT MESSAGE PROVIDER //
    public void setHeartbeatMessageProvider(HeartbeatMessageProvider heartbeatMessageProvider) {
        // Null keeps the current provider. AsyncCommunicator hands this value to its master thread
        // when start() runs.
        if (heartbeatMessageProvider == null)
            return;
        
        this.heartbeatMessageProvider = heartbeatMessageProvider;
    }
    
    protected abstract String[] setupConnection(String[] hosts) throws IOException;
    
    public abstract void start();
    
    public abstract long sendHeartbeatMessage(long interval);
    
    public void sendMessage(MessageEnvelope[] messageEnvelope) {
        // A null or empty array sends nothing. Otherwise each envelope that holds a message is
        // serialized and sent in array order.
        if (messageEnvelope == null || messageEnvelope.length == 0)
            return;
        
        for (MessageEnvelope message : messageEnvelope) {
            // envelopes without a message are skipped
            if (message.getMessage() != null)
                serializeAndSendMessage(message.getAddress(), message.getMessage());
        }
    }
    
    protected abstract void serializeAndSendMessage(Address address, Message message);
    
    /**
     * @param address host to associate serialized message with
     * @param message message to serialize
     * @return serialized message
     * @throws MessageSerializationException
     */
    @Override
    public abstract SerializedMessageEnvelope getSerializedMessageEnvelop(Address address, Message message) throws MessageSerializationException;
    
    // EVENT MANAGING //
    public void registerAudioEventListener(AudioEventListener listener) {
        eventManager.registerListener(listener);
    }
    
    public void registerFilter(AudioEventFilter filter) {
        eventManager.registerFilter(filter);
    }
    
    public void removeListener(AudioEventListener listener) {
        eventManager.removeListener(listener);
    }
    
    public void removeFilter(AudioEventFilter filter) {
        eventManager.removeFilter(filter);
    }
    
    @Override
    public void fireEvent(AudioEvent audioEvent) {
        eventManager.fire(audioEvent);
    }
    
    /**
     * Enables caching of the current network state.
     *
     * @see #isCacheExpired
     * @see #cacheRefreshed
     */
    public void enableBrowseCaching() {
        // Only sets the flag read by isBrowseCachingEnabled. isCacheExpired does not consult it.
        this.browseCachingEnabled = true;
    }
    
    /**
     * Verifies if the cached communicator state has expired.
     *
     * @return {@code true} if the cache has expired (after a time length specified internally), {@code false} otherwise
     * @see #enableBrowseCaching
     * @see #cacheRefreshed
     */
    public boolean isCacheExpired() {
        // Example: after a refresh at time T, this becomes true once the clock passes T +
        // 86,400,000. Exactly at that instant the cache still counts as fresh.
        return lastCacheRefresh + CACHE_DURATION < System.currentTimeMillis();
    }
    
    /**
     * Set the cache refresh time to the current time. Call this method when the communicator state has been refreshed.
     *
     * @see #isCacheExpired
     * @see #enableBrowseCaching
     */
    public void cacheRefreshed() {
        lastCacheRefresh = System.currentTimeMillis();
    }
    
    // SERIALISER //
    public void setSerializer(Serializer serializer) {
        this.serializer = serializer;
        // init receives the collections as they are now, which is null if their setters have not
        // run yet. Setting them afterwards does not reach the serializer through this class.
        serializer.init(audioPlayerCollection, audioSourceCollection);
    }
    
    // AUDIO PLAYER COLLECTION //
    public void setAudioPlayerCollection(TheoreticalState.AudioPlayerCollection audioPlayerCollection) {
        this.audioPlayerCollection = audioPlayerCollection;
    }
    
    // AUDIO SOURCE COLLECTION //
    public void setAudioSourceCollection(TheoreticalState.AudioSourceCollection audioSourceCollection) {
        this.audioSourceCollection = audioSourceCollection;
    }
    
    public boolean isBrowseCachingEnabled() {
        return browseCachingEnabled;
    }
}
