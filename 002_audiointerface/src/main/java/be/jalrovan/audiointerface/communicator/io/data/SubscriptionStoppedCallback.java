package be.jalrovan.audiointerface.communicator.io.data;

public interface SubscriptionStoppedCallback {
    /**
     * Receives the host whose subscriptions have stopped.
     */
    void onSubscriptionStopped(String host);
}
