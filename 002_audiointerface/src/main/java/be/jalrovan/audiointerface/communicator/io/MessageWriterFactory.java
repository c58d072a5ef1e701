package be.jalrovan.audiointerface.communicator.io;

import java.io.IOException;

/**
 * An interface for classes that create MessageWriter objects.
 */
public interface MessageWriterFactory {

	/**
	 * Creates a new MessageWriter.
	 */
	public MessageWriter createMessageWriter() throws IOException;

}
