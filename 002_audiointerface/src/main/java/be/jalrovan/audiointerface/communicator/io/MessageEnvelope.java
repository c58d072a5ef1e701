package be.jalrovan.audiointerface.communicator.io;

import be.jalrovan.audiointerface.command.Command;
import be.jalrovan.audiointerface.message.Message;

/**
 * POJO to contain an unserialized audiointerface message, its destination and the command that
 * issued it
 */
public class MessageEnvelope {

    private Address address;
    private Message message;
    private Command originator;

    public MessageEnvelope(Address address, Message message) {
        this.address = address;
        this.message = message;
    }

    public Address getAddress() {
        return address;
    }

    public Message getMessage() {
        return message;
    }

    public void setOriginator(Command originator) {
        this.originator = originator;
    }
}
