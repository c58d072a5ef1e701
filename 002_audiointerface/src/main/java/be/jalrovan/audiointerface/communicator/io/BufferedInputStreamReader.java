/*
 * Contract for reading one serialized message envelope for an address from an input stream, with a
 * close hook.
 */
package be.jalrovan.audiointerface.communicator.io;

import java.io.IOException;
import java.io.InputStream;

public interface BufferedInputStreamReader{
	
	SerializedMessageEnvelope readMessage(Address address, InputStream stream) throws IOException;
	void close();
}
