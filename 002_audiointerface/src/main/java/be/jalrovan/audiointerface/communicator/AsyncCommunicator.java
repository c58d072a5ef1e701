package be.jalrovan.audiointerface.communicator;

import be.jalrovan.audiointerface.communicator.exception.WriterExceptionInfo;
import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.discovery.Discovery;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.javahelperclasses.queue.BlockingQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Communicator that works asynchronously through a master thread and input/output queues.
 */
public abstract class AsyncCommunicator extends Communicator {
    /**
     * Disconnect protocol controllers that have lost their discovery record.
     */
    protected boolean disconnectOnDiscoveryLoss = false;
    
    /**
     * Disconnect protocol controllers that encountered a write error
     * when sending a message.
     */
    protected boolean disconnectOnWriteError = true;
    
    /**
     * Minimum number of times a host needs to be flagged to be considered an impostor.
     */
    private static final short MIN_IMPOSTOR_COUNT = 3;
    /**
     * Notified in list order from onErrorOccurred; add and remove simply change this list.
     */
    protected final ArrayList<BackPressureListener> backPressureListeners = new ArrayList<>(1);
    
    private final MasterThread masterThread;
    private Thread masterThreadRunner;
    protected BlockingQueue inputQueue = new BlockingQueue();
    protected BlockingQueue outputQueue = new BlockingQueue();
    private Map impostors;
    
    /**
     * The event manager is built by the Communicator constructor, so it is already set when it is
     * handed to the master thread here.
     */
    protected AsyncCommunicator(Discovery discoverer) {
        super(discoverer);
        this.masterThread = new MasterThread();
        this.masterThread.setCommunicator(this);
        this.masterThread.setEventManager(eventManager);
        this.masterThread.setInputQueue(inputQueue);
        this.masterThread.setOutputQueue(outputQueue);
        this.impostors = new TreeMap();
    }
    
    public void AddBackPressureListener(BackPressureListener listener) {
        backPressureListeners.add(listener);
    }
    
    public void RemoveBackPressureListener(BackPressureListener listener) {
        backPressureListeners.remove(listener);
    }
    
    public void onErrorOccurred(Exception ex, SerializedMessageEnvelope message) {
        for (BackPressureListener listener : backPressureListeners) {
            listener.onBackPressureDetected(BackPressureListener.CAUSE.WRITER_EXECPTION, outputQueue, new WriterExceptionInfo(ex, message));
        }
    }
    
    public void start() {
        // Heartbeat provider, discovery and serializer are handed over only at start, so set them
        // on the communicator before calling start().
        this.masterThread.setHeartbeatMessageProvider(this.heartbeatMessageProvider);
        this.masterThread.setDiscovery(getDiscovery());
        this.masterThread.setSerializer(getSerializer());
        this.masterThread.clear();
        this.masterThreadRunner = new Thread(this.masterThread, "Audio async communicator");
        this.masterThreadRunner.start();
    }
    
    public void disconnect() {
        try {
            // The connection is closed before the thread is stopped, and the thread is interrupted
            // so it does not stay blocked waiting. The thread is stopped even if closing the
            // connection throws; exceptions are only logged at debug level.
            try {
                closeConnection();
            } finally {
                this.masterThread.stop();
                this.masterThreadRunner.interrupt();
                this.impostors.clear();
            }
        } catch (Exception e) {
            Logger.debug("Exception while disconnecting audio communicator: " + e.getMessage(), e);
        }
    }
    
    protected abstract void closeConnection();
    
    /**
     * Keeps a count of flags per uri. The first flag stores 1, so after three calls the host
     * reaches MIN_IMPOSTOR_COUNT and is listed by getImpostors().
     */
    public void onImpostorFound(String uri) {
        Logger.info("Host flagged as an impostor " + uri);
        Object mappedObject = this.impostors.get(uri);
        int mappedCounter = null == mappedObject ? 0 : (Integer) mappedObject;
        this.impostors.put(uri, ++mappedCounter);
    }
    
    /**
     * Drops the whole count, so a trusted host starts again from zero flags.
     */
    public void audioPlayerTrusted(AudioPlayer audioPlayer) {
        this.impostors.remove(audioPlayer.getUri());
    }
    
    int getOutputQueueSize(){
        return this.outputQueue.size();
    }
    
    public Collection getImpostors() {
        return getImpostors(MIN_IMPOSTOR_COUNT);
    }
    
    /**
     * Returns a new list of uris whose count is at least retryCount, in TreeMap key order. A
     * threshold of 1 or less returns every flagged host.
     */
    public Collection getImpostors(int retryCount) {
        List confirmedImpostors = new LinkedList();
        for (Object entry : this.impostors.entrySet()) {
            if ((Integer) ((Map.Entry) entry).getValue() >= retryCount) {
                confirmedImpostors.add(((Map.Entry) entry).getKey().toString());
            }
        }
        return confirmedImpostors;
    }
}
