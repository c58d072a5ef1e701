package be.jalrovan.audiointerface.communicator.io;

/**
 * An interface for classes that listen for MessageReader objects that are closed without an explicit call to
 * their MessageReader.close() method.
 */
public interface MessageReaderUnexpectedlyStopped {

	/**
	 * Called when the MessageReader has been closed without an explicit call to
	 * its close() method.
	 */
	public void onMessageReaderUnexpectedlyStopped();

}
