package be.jalrovan.audiointerface.event;

import be.jalrovan.audiointerface.communicator.io.Address;

/**
 * Fired when an imposter player tries to discover itself.
 */
public class ImpostorEvent implements AudioEvent {

    /**
     * Address of the player that tried to discover itself.
     */
    private Address address;

    public ImpostorEvent(Address address) {
        this.address = address;
    }

    public Address getAddress() {
        return address;
    }
}
