package be.jalrovan.doip.ethernet.cloud.connection.listeners;

/**
 * Listener that acts when the amqp connection gets shut down by the cloud
 */
public interface AmqpConnectionShutDownListener {
    /**
     * Called when the cloud side shuts the AMQP connection down.
     */
    void amqpConnectionShutDown();
}
