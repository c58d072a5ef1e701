package be.jalrovan.audiointerface.communicator.io.data;

public interface SubscriptionStoppedCallback {
    /**
     * Receives the ID of the subscription that has stopped.
     */
    void onSubscriptionStopped(String subscriptionId);
}
