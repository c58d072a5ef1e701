package be.jalrovan.audiointerface.communicator.io.data;

public interface SubscriptionSuccessCallback {

    /**
     * Receives the host once its subscriptions have been set up.
     */
    void onSubscribed(String host);

}
