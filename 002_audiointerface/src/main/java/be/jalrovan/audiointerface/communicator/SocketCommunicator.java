/*
 * Serializes each outgoing message with the inherited serializer and puts it on outputQueue,
 * wrapped with its target address and message class; it also supplies a plain MasterThread.
 */
package be.jalrovan.audiointerface.communicator;

import be.jalrovan.audiointerface.communicator.io.Address;
import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.exception.MessageSerializationException;
import be.jalrovan.audiointerface.message.Message;
import be.jalrovan.audiointerface.util.Logger;

public abstract class SocketCommunicator extends AsyncCommunicator {
	
	@Override
	MasterThread createMasterThread() {
		return new MasterThread();
	}

    @Override
    protected void serializeAndSendMessage(Address address, Message message) {
    	try {
    		Object serializedMessage = getSerializer().serialize(message);
			outputQueue.put(new SerializedMessageEnvelope(address, serializedMessage, message.getClass()));
			Logger.debug("Audio message serialized and queued");
		} catch (MessageSerializationException e) {
			// A serialization failure is only logged: the message is dropped and the caller sees
			// no error.
			Logger.warn("Exception serializing audio message", e);
		}
    }

}
