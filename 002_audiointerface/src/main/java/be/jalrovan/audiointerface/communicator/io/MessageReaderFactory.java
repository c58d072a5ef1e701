package be.jalrovan.audiointerface.communicator.io;

import java.io.IOException;

/**
 * An interface for classes that create MessageReader objects.
 */
public interface MessageReaderFactory {

	/**
	 * Creates a new MessageReader.
	 */
	public MessageReader createMessageReader() throws IOException;

}
