/*
 * Runs the audio system's background work. Every setter must be called before run, which uses
 * these fields without null checks. run starts the reader, writer, message processor and optional
 * heartbeat threads, sharing inputQueue and outputQueue between them. It then calls
 * setupConnection with discovery's hosts every 30 seconds until stopped. stop tears this down in
 * reverse: queues closed, workers stopped, communicator reader and writer closed, queues cleared.
 * The two callbacks replace a reader or writer that stopped on its own.
 */
package be.jalrovan.audiointerface.communicator;

import be.jalrovan.audiointerface.async.AsynchronousRunnable;
import be.jalrovan.audiointerface.communicator.io.AsynchronousHeartBeatGuard;
import be.jalrovan.audiointerface.communicator.io.AsynchronousReader;
import be.jalrovan.audiointerface.communicator.io.AsynchronousWriter;
import be.jalrovan.audiointerface.communicator.io.MessageReaderUnexpectedlyStopped;
import be.jalrovan.audiointerface.communicator.io.MessageWriterUnexpectedlyStopped;
import be.jalrovan.audiointerface.discovery.Discovery;
import be.jalrovan.audiointerface.serialization.Serializer;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.javahelperclasses.queue.BlockingQueue;

import java.io.IOException;

class MasterThread extends AsynchronousRunnable implements MessageReaderUnexpectedlyStopped, MessageWriterUnexpectedlyStopped {
    /**
     * Wait between discovery rounds, passed to Thread.sleep, so 30000 ms is 30 seconds.
     */
    private static final int RECONNECTION_DELAY = 30000;
    /**
     * Interval handed to AsynchronousHeartBeatGuard.
     */
    private static final int HEART_BEAT_INTERVAL = 30000;

    private Communicator communicator;
    private Discovery discovery;
    private Serializer serializer;
    private EventManager eventManager;
    private BlockingQueue inputQueue;
    private BlockingQueue outputQueue;
    private HeartbeatMessageProvider heartbeatMessageProvider;
    // Asynchronous threads for reading, writing and processing messages
    private AsynchronousReader asynchronousReader;
    private AsynchronousWriter asynchronousWriter;
    private AsynchronousMessageProcessor asynchronousMessageProcessor;
    private AsynchronousHeartBeatGuard asynchronousHeartBeatGuard;
    /**
     * Set only after every worker thread has started. It is read by stop and startThreads under
     * this object's lock, so a stop during startup waits for startup to finish.
     */
    private boolean isRunning;

    @Override public void run() {
        Logger.info("Starting audio master");

        Logger.info("Connecting to audio system");

        try {
            startThreads();

            // Periodically set up connections to the discovered hosts until stopped
            while (!isStopped()) {
                // Each round catches its own exceptions, so one failed discovery or setup is
                // logged and the loop tries again next round.
                try {
                    String[] hosts = discovery.getHosts();

                    StringBuilder builder = new StringBuilder(200);
                    builder.append("Setup connection to audio system ");
                    builder.append(hosts.length);
                    builder.append(" Players included ");
                    for (String host : hosts) {
                        builder.append(host);
                        builder.append(",");
                    }
                    Logger.info(builder.toString());

                    communicator.setupConnection(hosts);
                } catch (Exception ex) {
                    Logger.error("Failed to setup new connections", ex);
                }

                try {
                    Thread.sleep(RECONNECTION_DELAY);
                } catch (InterruptedException e) {}

            }
        } catch (Exception ex) {
            Logger.error("Critical error occurred in master thread", ex);
        } finally {
            Logger.warn("Audio master thread stopped running");
        }
    }

    private synchronized void startThreads() {
        // Does nothing if already started or if stop came first, so the worker threads are never
        // started twice.
        if (isRunning || isStopped()) {
            return;
        }
        // The queues are opened before the threads that use them are created.
        inputQueue.open();
        outputQueue.open();

        Logger.info("Starting asynchronous audio reader");
        asynchronousReader = new AsynchronousReader(communicator, inputQueue, this);
        final Thread inputThread = new Thread(asynchronousReader, "Audio reader");
        inputThread.start();

        Logger.info("Starting asynchronous audio writer");
        asynchronousWriter = new AsynchronousWriter(communicator, outputQueue, this);
        final Thread outputThread = new Thread(asynchronousWriter, "Audio writer");
        outputThread.start();

        Logger.info("Starting asynchronous audio message processor");
        asynchronousMessageProcessor = new AsynchronousMessageProcessor(serializer, inputQueue, eventManager);
        final Thread messageProcessingThread = new Thread(asynchronousMessageProcessor, "Audio message processor");
        messageProcessingThread.start();

        Logger.info("Starting asynchronous audio heart beat guard");

        // The reference is compared with the NO_HEARTBEAT_MESSAGE_PROVIDER sentinel, so only a
        // real provider gets a heartbeat thread.
        if (heartbeatMessageProvider != Communicator.NO_HEARTBEAT_MESSAGE_PROVIDER) {
            asynchronousHeartBeatGuard = new AsynchronousHeartBeatGuard(communicator, HEART_BEAT_INTERVAL);
            final Thread heartBeatThread = new Thread(asynchronousHeartBeatGuard, "Audio heart beat guard");
            heartBeatThread.start();
        } else {
            Logger.debug("No audio heart beat message set, not sending heart beat requests");
            asynchronousHeartBeatGuard = null;
        }

        isRunning = true;
    }

    /**
     * Called only from the synchronized stop. isRunning is cleared first, so a second call returns
     * at once.
     */
    private void stopThreads() {
        if (!isRunning) {
            return;
        }
        isRunning = false;
        inputQueue.close();
        outputQueue.close();

        if (asynchronousReader != null) {
            Logger.info("Stopping asynchronous audio reader");
            asynchronousReader.stop();
        }
        if (asynchronousWriter != null) {
            Logger.info("Stopping asynchronous audio writer");
            asynchronousWriter.stop();
        }
        if (asynchronousMessageProcessor != null) {
            Logger.info("Stopping asynchronous audio message processor");
            asynchronousMessageProcessor.stop();
        }
        if (asynchronousHeartBeatGuard != null) {
            Logger.info("Stopping asynchronous audio heart beat guard");
            asynchronousHeartBeatGuard.stop();
        }
    }

    @Override public synchronized void stop() {
        // Always marks the master stopped; the rest does nothing unless startThreads has completed.
        super.stop();
        if (!isRunning) {
            return;
        }
        Logger.warn("Stopping audio master by request");

        stopThreads();

        Logger.debug("Stopping audio message reader");
        if (communicator.getMessageReader() != null) {
            try {
                communicator.getMessageReader().close();
            } catch (IOException e) {
                Logger.debug("Couldn't close audio messageReader", e);
            }
        }
        Logger.debug("Stopping message writer");
        if (communicator.getMessageWriter() != null) {
            try {
                communicator.getMessageWriter().close();
            } catch (IOException e) {
                Logger.debug("Couldn't close audio messageWriter", e);
            }
        }

        // Runs after the workers and the reader and writer have been closed, so pending messages
        // are dropped rather than sent.
        inputQueue.clear();
        outputQueue.clear();
    }

    void setCommunicator(Communicator communicator) {
        this.communicator = communicator;
    }

    void setEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    void setInputQueue(BlockingQueue inputQueue) {
        this.inputQueue = inputQueue;
    }

    void setOutputQueue(BlockingQueue outputQueue) {
        this.outputQueue = outputQueue;
    }

    void setDiscovery(Discovery discovery) {
        this.discovery = discovery;
    }

    void setSerializer(Serializer serializer) {
        this.serializer = serializer;
    }

    void setHeartbeatMessageProvider(HeartbeatMessageProvider heartbeatMessageProvider) {
        this.heartbeatMessageProvider = heartbeatMessageProvider;
    }

    /**
     * Starts a fresh reader on the same inputQueue each time it is called, with no check on the
     * previous reader.
     */
    @Override public void onMessageReaderUnexpectedlyStopped() {
        Logger.info("Restarting asynchronous audio reader");
        asynchronousReader = new AsynchronousReader(communicator, inputQueue, this);
        final Thread inputThread = new Thread(asynchronousReader, "Audio reader");
        inputThread.start();
    }

    @Override public void MessageWriterUnexpectedlyStopped() {
        // Replaces the writer only if the current one reports stopped, so a spurious call leaves a
        // running writer alone.
        if (!asynchronousWriter.isStopped()) {
            return;
        }
        Logger.info("Starting asynchronous audio writer");
        asynchronousWriter = new AsynchronousWriter(communicator, outputQueue, this);
        final Thread outputThread = new Thread(asynchronousWriter, "Audio writer");
        outputThread.start();
    }
}
