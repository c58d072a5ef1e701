/*
 * Contract for turning a target address and a message into a SerializedMessageEnvelope, failing
 * with MessageSerializationException when it cannot.
 */
package be.jalrovan.audiointerface.communicator;

import be.jalrovan.audiointerface.communicator.io.Address;
import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.exception.MessageSerializationException;
import be.jalrovan.audiointerface.message.Message;

public interface MessageEnvelopSerializer {

    SerializedMessageEnvelope getSerializedMessageEnvelop(final Address address,
                                                          final Message message) throws MessageSerializationException;
}
