package be.jalrovan.audiointerface.communicator.io.data;

public interface SubscriptionSuccessCallback {

    /**
     * Receives the ID of a subscription once it has been set up.
     */
    void onSubscribed(String subscriptionId);

}
