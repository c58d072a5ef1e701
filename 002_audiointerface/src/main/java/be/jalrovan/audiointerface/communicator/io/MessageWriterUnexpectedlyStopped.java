package be.jalrovan.audiointerface.communicator.io;

/**
 * Listener for a MessageWriter that stops without an explicit close() call.
 */
public interface MessageWriterUnexpectedlyStopped {

	/**
	 * Called when the MessageWriter has been closed without an explicit call to
	 * its close() method.
	 */
	public void MessageWriterUnexpectedlyStopped();

}
