/*
 * Holds one outgoing or received message in serialized form together with its address, its message
 * type, an optional string copy of the data and the message it came from. The originator is never
 * null after construction, because a missing one is replaced by the shared NO_ORIGINATOR instance.
 * A counter that starts at zero records how many times deserialization was tried.
 */
package be.jalrovan.audiointerface.communicator.io;

import be.jalrovan.audiointerface.message.Message;

/**
 * POJO to contain a serialized audiointerface message
 */
public class SerializedMessageEnvelope {
    /**
     * Empty Message type used only to build the NO_ORIGINATOR placeholder.
     */
    public static class DummyMessage implements Message {

    }

    /**
     * Shared by every envelope built with a null originator, so callers can compare against this
     * one instance instead of checking for null.
     */
    private static final DummyMessage NO_ORIGINATOR = new DummyMessage();

    private Address address;
    private Object messageData;
    private Class messageType;
    /**
     * Starts at 0 and changes only through addDeserializationAttempt.
     */
    private int deserializationAttempts;
    private String messageDataAsString;
    private Message originator;

    /**
     * Leaves messageDataAsString null until setMessageDataAsString is called.
     */
    public SerializedMessageEnvelope(Address address, Object messageData, Message original, Class messageType) {
        this.address = address;
        this.messageData = messageData;
        this.messageType = messageType;
        if (original == null) {
            this.originator = NO_ORIGINATOR;
        } else {
            this.originator = original;
        }
    }

    /**
     * Same as the other constructor but also fills messageDataAsString up front.
     */
    public SerializedMessageEnvelope(Address address, Object messageData, Class messageType, Message originator, String messageDataAsString) {
        this.address = address;
        this.messageData = messageData;
        this.messageType = messageType;
        this.messageDataAsString = messageDataAsString;
        if (originator == null) {
            this.originator = NO_ORIGINATOR;
        } else {
            this.originator = originator;
        }
    }

    public void addDeserializationAttempt() {
        deserializationAttempts++;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public Object getMessageData() {
        return messageData;
    }

    public void setMessageData(Object messageData) {
        this.messageData = messageData;
    }

    public Class getMessageType() {
        return messageType;
    }

    public int getDeserializationAttempts() {
        return deserializationAttempts;
    }

    public String getMessageDataAsString() {
        return messageDataAsString;
    }

    public Message getOriginator() {
        return originator;
    }

    public void setMessageDataAsString(String messageDataAsString) {
        this.messageDataAsString = messageDataAsString;
    }
}
